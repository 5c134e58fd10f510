package app.chats.entity

import app.db.dao.BaseEntity
import org.joda.time.DateTime

/**
 * A thread: its chat, the message it hangs on and that message's chat, with its update time.
 */
class Revision(override val id: Long, val chatId: Long, val messageId: Long, val messageChatId: Long, val updatedAt: DateTime) :
    BaseEntity
