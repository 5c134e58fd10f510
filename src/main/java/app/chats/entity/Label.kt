/*
 * Immutable BaseEntity record of a named label with its color, timestamps and a count; only
 * updatedAt may be null.
 */
package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

class Label(
    override val id: Long,
    val propertyId: String,
    val name: String,
    val colorId: Long,
    val color: String,
    val createdAt: DateTime,
    val updatedAt: DateTime?,
    val count: Int,
) : BaseEntity
