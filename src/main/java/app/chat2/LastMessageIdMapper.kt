package app.chat2

import co.quateto.core.model.Chat

internal object LastMessageIdMapper
    : (Chat) -> Chat {
    override fun invoke(chat: Chat): Chat {
        // Marks the chat read; with no last message, lastMessageId becomes -1.
        return chat.copy(
            unread = false,
            unreadCount = 0,
            lastMessageId = chat.lastMessage?.id ?: -1
        )
    }
}
