/*
 * Immutable BaseEntity for an account; every field must be passed at construction, and only units
 * and ownerId may be null.
 */
package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

public class Account(
    override val id: Long,
    public val name: String,
    public val type: String,
    public val number: String,
    public val price: Double,
    public val units: String?,
    public val createdAt: DateTime,
    public val updatedAt: DateTime,
    public val ownerId: Long?,
) : BaseEntity
