package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * fullNameLower is passed in rather than derived from fullName, so callers must supply both
 * consistently.
 */
public class Customer(
    override val id: Long,
    public val formatOrderNumber: String,
    public val fullName: String,
    public val altId: Long?,
    public val email: String?,
    public val phone: String?,
    public val birthDate: DateTime?,
    public val registeredAt: DateTime?,
    public val fullNameLower: String,
    public val score: Long,
    public val vip: Boolean,
    public val blocked: Boolean,
    public val balance: Long,
    public val limit: Long,
) : BaseEntity
