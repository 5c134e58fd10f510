/*
 * Immutable BaseEntity for an organization with no defaults, where only registeredAt and ownerId
 * may be null.
 */
package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

public class Organization2(
    override val id: Long,
    public val name: String,
    public val inn: String,
    public val matchWords: String,
    public val registeredAt: DateTime?,
    public val ownerId: Long?,
) : BaseEntity
