/*
 * Bundles a message with its optional sender, its file attachments and its reactions, which are
 * held as invitation entities.
 */
package app.chat.model

import app.chats.entity.FileAttachment
import app.chats.entity.Invitation
import app.chats.entity.Message2
import app.chats.entity.UserProfile

class MessageContext(
    val message: Message2,
    val sender: UserProfile?,
    val attaches: List<FileAttachment>,
    val reactions: List<Invitation>,
)
