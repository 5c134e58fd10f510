/*
 * Holds a customer record as an immutable BaseEntity with no defaults, so each of its fields must
 * be passed.
 */
package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * Only organizationId, address, additional, createdAt and archivedAt may be null.
 */
public class Customer(
    override val id: Long,
    public val formatOrderNumber: String,
    public val fullName: String,
    public val organizationId: Long?,
    public val address: String?,
    public val additional: String?,
    public val createdAt: DateTime?,
    public val archivedAt: DateTime?,
    public val fullNameLowercase: String,
    public val userId: Long,
    public val archive: Boolean,
    public val delete: Boolean,
    public val chatId: Long,
    public val inboxId: Long,
) : BaseEntity
