package app.chat2

import co.quateto.core.model.Chat

internal object LastMessageIdMapper
    : (Chat) -> Chat {
    override fun invoke(chat: Chat): Chat {
        // Marks the chat read; with no last message, lastReadMessageId becomes -1.
        return chat.copy(
            unreadMessagesCount = 0,
            lastReadMessageId = chat.lastMessage?.id ?: -1
        )
    }
}
