package app.chat

import app.chat2.ChatRepository
import co.quateto.core.model.Chat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Marks the chat read on the server when a message newer than the chat's last read one is seen
 * while the chat has unread messages.
 */
class ChatReader(
    private val chatId: Long,
    chatFlow: Flow<Chat>,
    scope: CoroutineScope,
) : KoinComponent {

    private val chatRepository: ChatRepository by inject()

    private val lastSeenId = MutableStateFlow(-1L)

    /** The chat's unread messages while the user has seen none of them; 0 once one is seen. */
    val unseenCount: Flow<Int> = combine(chatFlow, lastSeenId) { chat, seenId ->
        if (seenId > chat.lastReadMessageId) 0 else chat.unreadMessagesCount
    }

    init {
        scope.launch {
            combine(chatFlow, lastSeenId) { chat, seenId -> chat.hasUnread() && seenId > chat.lastReadMessageId }
                .distinctUntilChanged()
                .filter { it }
                .collect { chatRepository.markAsRead(chatId) }
        }
    }

    /**
     * Only a newer id than the ones seen before counts.
     */
    fun markSeen(messageId: Long) {
        if (messageId > lastSeenId.value) lastSeenId.value = messageId
    }
}
