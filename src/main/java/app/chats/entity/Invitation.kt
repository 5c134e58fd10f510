package app.chats.entity

import org.joda.time.DateTime

/**
 * A reaction: the code a user left on a message. Unlike the other entities here, it does not
 * implement BaseEntity.
 */
class Invitation(
    val userId: Long,
    val messageId: Long,
    val createdAt: DateTime,
    val code: String
)
