package app.threads

import android.content.Context
import app.chat2.ChatRepository
import app.chat2.ThreadRepository
import app.chat3.MessageItemFactory
import app.items3.DecoratedItem
import app.items3.Decorations
import app.items3.ListDataSource
import app.items3.Operation
import app.parcel.ListState
import app.task.asTasks
import co.quateto.core.model.ExtendedThread
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import io.noties.markwon.Markwon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * The threads list: the unread threads under their header, then the read ones. Each thread shows
 * its message as the chat's message rows, followed by the thread's last messages.
 */
class ThreadsDataSource(private val scope: CoroutineScope) : ListDataSource<DecoratedItem<*>>() {

    private val context: Context by inject()
    private val markwon: Markwon by inject()
    private val threadRepository: ThreadRepository by inject()
    private val chatRepository: ChatRepository by inject()

    /** Chats already marked read from this list, so each is sent once. */
    private val readChats = HashSet<Long>()

    val loadState = MutableStateFlow(ListState.LOADING)

    override fun loadItems() = loadOperation(createLockAllContext()) {
        val unread = threadRepository.extended(limit = threshold, unread = true)
        val read = threadRepository.extended(limit = threshold, unread = false)
        if (unread is LoadResult.Failure || read is LoadResult.Failure) {
            loadState.value = ListState.ERROR
            return@loadOperation
        }
        val items = ArrayList<DecoratedItem<*>>()
        unread.data.orEmpty().takeIf { it.isNotEmpty() }?.let {
            items += UnreadThreadsHeaderItem(context, Decorations())
            items += threadItems(it)
        }
        read.data.orEmpty().takeIf { it.isNotEmpty() }?.let {
            items += ReadThreadsHeaderItem(context, Decorations())
            items += threadItems(it)
        }
        append(Operation.replaceItems(items))
        loadState.value = if (items.isEmpty()) ListState.EMPTY else ListState.LIST
    }

    private suspend fun threadItems(threads: List<ExtendedThread>): List<DecoratedItem<*>> {
        val items = ArrayList<DecoratedItem<*>>()
        threads.forEach { thread ->
            val tasks = (listOf(thread.message) + thread.lastMessages)
                .asTasks(scope, getKoin(), ChatParameters.Thread(), false)
            tasks.forEach { task ->
                items += MessageItemFactory.buildItems(context, markwon, task, ChatParameters.Thread(), compact = true)
            }
        }
        return items
    }

    /**
     * Marks the chat of a message that came into view as read, once per chat, when it has
     * unread messages.
     */
    fun read(message: Message) {
        if (!readChats.add(message.chatId)) return
        scope.launch {
            val chat = chatRepository.getCachedChat(message.chatId)
            if (chat != null && chat.unreadMessagesCount > 0) chatRepository.markAsRead(message.chatId)
        }
    }
}
