package app.calls2

import app.thread.ThreadTaskData
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.SubTypeChat
import co.quateto.core.model.ThreadEvent

/**
 * Only thread chats count. Only the first item whose chatId matches is updated.
 */
internal fun List<CallItem>.applyChatUpdate(chat: Chat) {

    if (chat.chatSubtype != SubTypeChat.THREAD) {
        return
    }

    val callItem = firstOrNull { it.stateFlow.value.chatId == chat.id } ?: return
    // Retries until no other writer has changed the value between reading and writing. The copy
    // keeps threadId and chatId.
    with(callItem.stateFlow) {
        while (true) {
            val count = value
            val newCount = count.copy(
                messagesCount = chat.messagesCount,
                unreadMessagesCount = chat.unreadMessagesCount
            )

            if (compareAndSet(count, newCount)) {
                break
            }
        }
    }
}

/**
 * Matches an item by its id against the thread's messageId, not by chatId.
 */
internal fun List<CallItem>.applyThreadEvent(event: ThreadEvent) {
    // Find task that belongs to thread
    val callItem = this.firstOrNull { it.id == event.thread.messageId } ?: return

    // Prepare task data from the event
    val taskData = ThreadTaskData(
        threadId = event.thread.id,
        chatId = event.threadChat.id,
        messagesCount = event.threadChat.messagesCount,
        unreadMessagesCount = event.threadChat.unreadMessagesCount
    )

    // atomically update task stateFlow
    with(callItem.stateFlow) {
        // Replaces the whole state, so a concurrent change to any field is dropped.
        while (true) {
            val count = value
            val newCount = taskData
            if (compareAndSet(count, newCount)) break
        }
    }
}

internal fun List<CallItem>.applyChatRead(
    event: ChatReadEvent,
    currentUserId: Long
) {
    // Only the current user's own reads clear the unread count.
    if (currentUserId != event.userId) {
        return
    }

    // Find task that belongs to chat
    val callItem = this.firstOrNull { it.stateFlow.value.chatId == event.chatId } ?: return

    // atomically update task stateFlow
    with(callItem.stateFlow) {
        while (true) {
            val count = value
            val newCount = count.copy(unreadMessagesCount = 0)
            if (compareAndSet(count, newCount)) break
        }
    }
}
