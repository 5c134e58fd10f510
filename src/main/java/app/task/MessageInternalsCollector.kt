/*
 * Starts background loading of the data that message and event tasks wait for, each part in its
 * own IO coroutine so the parts run independently and in no set order. Integrated messages get
 * users built from the message itself; other messages get users from the repository's id flow,
 * with a fallback for ids it never returns. Parent messages are fetched per chat, thread chats
 * supply message and unread counts, and event tasks get their users and matched items.
 */
package app.task

import app.bridge.handleAllMatching
import app.chat2.MessageRepository
import app.chat2.ThreadRepository
import app.event.EventItemsMatcher
import app.event.ItemExtras
import app.user.UserRepository
import com.belbero.model.message.MessageKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.Koin

internal fun List<ItemExtras>.loadEventInternals(
    scope: CoroutineScope,
    koin: Koin,
) {
    // Ids of -1 are skipped and duplicates merged, so no user query starts when nothing else
    // remains.
    val userIds = flatMap { it.userIds }.filter { it != -1L }.distinct()
    if (userIds.isNotEmpty()) {
        scope.launch(Dispatchers.IO) {
            koin.get<UserRepository>()
                .byIdsFlow(userIds)
                .collect(EventUsersEmitter(this@loadEventInternals))
        }
    }
    scope.launch(Dispatchers.IO) {
        EventItemsMatcher(this@loadEventInternals)
            .handleAllMatching(koin)
    }
}

internal fun List<MessageTask>.loadMessageInternals(
    scope: CoroutineScope,
    koin: Koin,
) {
    val messageRepository: MessageRepository = koin.get()
    val userRepository: UserRepository = koin.get()
    val integrationMessages = filter { it.message.kind == MessageKind.INTEGRATED }
    if (integrationMessages.isNotEmpty()) {
        scope.launch(Dispatchers.IO) {
            integrationMessages.forEach {
                val user = userRepository.userFromMessage(it.message)
                it.userTask.emitUser(user)
            }
        }
    }
    val sessionMessages = filter { it.message.kind != MessageKind.INTEGRATED }
    if (sessionMessages.isNotEmpty()) {
        scope.launch(Dispatchers.IO) {
            // MessageUsersEmitter removes each task it resolves from this shared map; collect
            // returns only once the flow completes, so the loop below sees just the leftovers.
            val pendingTasks = sessionMessages.associateBy { it.uuid }.toMutableMap()
            userRepository.byIdsFlow(sessionMessages.map { it.userTask.userId }.distinct())
                .collect(MessageUsersEmitter(sessionMessages, pendingTasks))
            // Tasks left unresolved by the collector fall back to a user built from the message
            pendingTasks.forEach {
                val user = userRepository.userFromMessage(it.value.message)
                it.value.userTask.emitUser(user)
            }
        }
    }
    // Grouping by chat means one parentMessages query per chat that has parent tasks.
    groupBy {
        it.message.chatId
    }.mapValues {
        it.value.mapNotNull { mt -> mt.parentMessageTask }
    }.forEach {
        val chatId = it.key
        val parentMessages = it.value

        if (parentMessages.isNotEmpty()) scope.launch(Dispatchers.IO) {
            messageRepository.parentMessages(chatId, parentMessages.map { it.parentId })
                .collect(ParentMessageEmitter(parentMessages))
        }
    }
    val threadMessages = mapNotNull { it.threadTask }
    if (threadMessages.isNotEmpty()) scope.launch(Dispatchers.IO) {
        val repository: ThreadRepository = koin.get()
        // A null data field becomes an empty list, so no thread data is emitted for any task.
        val chats = repository.chats(threadMessages.map { task -> task.threadId }).data ?: emptyList()
        threadMessages.forEach { task ->
            chats.firstOrNull {
                it.parentEntityId == task.threadId
            }?.let { chat ->
                task.threadData.emit(ThreadTaskData(chat.id, chat.messagesCount, chat.unreadMessagesCount))
            }
        }
    }
    mapNotNull { it.eventTask }.loadEventInternals(scope, koin)
}
