package app.chats.entity

import app.db.dao.BaseEntity

/**
 * Every field except id is private, so outside code reads only id.
 */
public class Deal2(
    override val id: Long,
    private val amount: Double,
    private val state: String,
    private val clientId: Long,
    private val clientTitle: String,
    private val paid: Boolean?,
    private val count: Int,
    private val number: String,
) : BaseEntity
