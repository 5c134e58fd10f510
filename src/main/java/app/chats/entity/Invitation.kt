package app.chats.entity

import org.joda.time.DateTime

/**
 * Unlike the other entities here, it does not implement BaseEntity.
 */
class Invitation(
    val id: Long,
    val ownerId: Long,
    val createdAt: DateTime,
    val code: String
)
