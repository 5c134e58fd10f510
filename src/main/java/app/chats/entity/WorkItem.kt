package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * Most fields are nullable, but id, done, createdAt, urgent, billable, duration, spent, weight and
 * sequence have neither null nor defaults, so they must always be passed.
 */
public class WorkItem(
    override val id: Long,
    public val title: String?,
    public val priority: Int?,
    public val count: Int?,
    public val done: Boolean,
    public val createdAt: DateTime,
    public val label: String?,
    public val flagged: Boolean?,
    public val description: String?,
    public val parentId: Long?,
    public val code: String?,
    public val slug: String?,
    public val overdue: Boolean?,
    public val dueDate: DateTime?,
    public val ownerId: Long?,
    public val urgent: Boolean,
    public val billable: Boolean,
    public val duration: Long,
    public val spent: Long,
    public val estimate: Long?,
    public val weight: Long,
    public val sequence: Long,
) : BaseEntity
