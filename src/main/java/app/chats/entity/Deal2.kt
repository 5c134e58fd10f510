/*
 * Immutable BaseEntity for a deal whose fields apart from id are private with no accessors, so
 * only id is readable outside.
 */
package app.chats.entity

import app.db.dao.BaseEntity

public class Deal2(
    override val id: Long,
    private val cost: Double,
    private val state: String,
    private val stageId: Long,
    private val clientTitle: String,
    private val withActiveTasks: Boolean?,
    private val responsibleUsersCount: Int,
    private val number: String,
) : BaseEntity
