/*
 * Immutable BaseEntity record tying an owner to a typed field, with an optional extra.
 */
package app.chats.entity

import app.db.dao.BaseEntity

class FieldDefinition(
    override val id: Long,
    val ownerId: Long,
    val stringId: String,
    val dataType: String,
    val entityType: String,
    val field: String,
    val extra: String?,
) : BaseEntity
