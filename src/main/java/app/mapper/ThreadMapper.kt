/*
 * Copies the five shared fields one-to-one between Thread and a Revision row. toEntity ignores its
 * id argument and uses model.id instead.
 */
package app.mapper

import app.chats.entity.Revision
import app.mapping.Converter
import co.quateto.core.model.Thread

object ThreadMapper : Converter<Thread, Revision, Revision> {


    override fun toEntity(model: Thread, id: Long): Revision {
        return Revision(
            id = model.id, chatId = model.chatId,
            messageChatId = model.messageChatId, messageId = model.messageId, updatedAt = model.updatedAt
        )
    }

    override fun toModel(compound: Revision): Thread {
        return Thread(
            id = compound.id,
            chatId = compound.chatId,
            messageId = compound.messageId,
            messageChatId = compound.messageChatId,
            updatedAt = compound.updatedAt
        )
    }
}
