/*
 * Keeps an in-memory list of important messages, loaded from the "important_messages" endpoint,
 * and turns it into list items grouped under one header per chat. loadItems fills the list newest
 * first and renders it, socket events for message updates and reactions patch one stored message
 * in place, and removeRestoringAsync drops a message and returns a lazy job that can put it back.
 * Changes to messages are made inside operation or loadOperation blocks, and reads outside them
 * take the mutex. Each render replaces the whole item list, and a state flow reports whether the
 * list is loading, refreshing, empty or shown.
 */
package app.important

import android.content.Context
import io.noties.markwon.Markwon
import co.quateto.core.model.EventKey
import co.quateto.core.model.ImportantMessage
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.ReactionEvent
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.ChatParameters.PlainChat
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import app.feed.item.HeaderItem
import app.repository2.ImportantRepository
import importantui.ImportantBackground
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.ListDataSource
import app.items3.Operation
import app.items3.ListDataSource.ItemScope
import app.parcel.ListState
import app.chat3.MessageItemFactory
import app.chat2.MessageRepository
import app.task.asTasks
import org.koin.core.component.inject
import app.route.SocketClient

class ImportantDataSource : ListDataSource<DecoratedItem<*>>() {

    private val apiClient: HttpClient by inject()
    private val sessionStore: SocketClient by inject()
    private val context: Context by inject()
    private val markwon: Markwon by inject()
    private val remoteSource: ImportantRepository by inject()
    private val messageStore: MessageRepository by inject()
    /**
     * Order matters: render groups by chatId in order of first appearance, so the chat holding the
     * newest message is shown first.
     */
    private val messages = mutableListOf<ImportantMessage>()

    /**
     * Starts as LOADING. loadItems sets it to EMPTY or LIST, and onDetached turns any other value
     * into REFRESH_LOADING.
     */
    private val state = MutableStateFlow(ListState.LOADING)

    init {
        sessionStore.listenOn(listScope) { event ->
            when(event) {
                is MessageEvent -> {
                    // Message events with any other key are ignored.
                    if (event.key == EventKey.MESSAGE_UPDATED) {
                        handleSocketMessageEvent(event)
                    }
                }
                is ReactionEvent -> {
                    handleSocketReactionEvent(event)
                }
                else -> Unit
            }
        }
    }

    fun getState() = state

    private fun handleSocketMessageEvent(event: MessageEvent) = listScope.launch {
        // Checking membership before fetching means events for messages outside this list cause no
        // network request.
        val hasMessage = mutex.withLock { messages.any { it.message.id == event.payload.messageId } }
        if (!hasMessage) return@launch

        val result = messageStore.fetchMessage(event.payload.messageId)
        if (result is LoadResult.Success) {
            operation {
                // The index is looked up again because the list may change while fetchMessage
                // runs. If the message is gone by then, the update is dropped.
                val index = messages.indexOfFirst { it.message.id == event.payload.messageId }
                if (index != -1) {
                    messages[index] = messages[index].copy(message = result.payload)
                    render()
                }
            }
        }
    }

    private fun handleSocketReactionEvent(event: ReactionEvent) = operation {
        val index = messages.indexOfFirst { it.message.id == event.trackable.messageId }
        if (index == -1) return@operation
        val target = messages[index]
        // Unlike the update path, this reads the message from messageStore instead of fetching it.
        val updatedMessage = messageStore.getMessage(event.trackable.messageId)
        messages[index] = target.copy(message = updatedMessage)
        render()
    }

    private suspend fun ItemScope<DecoratedItem<*>>.render() {
        // For example, messages from chats A, B, A give group A with two messages and group B with
        // one. The groups are built concurrently, and the results are flattened in group order:
        // header A, A's items, header B, B's items.
        val sortedChats = messages.groupBy { it.message.chatId }
        val chatMessageItemsAsync = sortedChats.map { (chatId, list) ->
            chatMessageItemsAsync(list, PlainChat(chatId))
        }

        val items = chatMessageItemsAsync.awaitAll().flatten()

        // The first item is a chat header. Setting its offset to 0 overrides the 8 it was given,
        // so the list starts flush.
        items.firstOrNull()?.setTopOffset(0)
        append(Operation.replaceAll(items))
    }

    private fun chatMessageItemsAsync(
        list: List<ImportantMessage>,
        chat: PlainChat,
    ) = listScope.async {
        val modelItemTasks = list.map { it.message }.asTasks(
            scope = listScope,
            definitions = getKoin(),
            parameters = chat,
            withParent = false
        )

        // groupBy never yields an empty group, so first() always finds an element.
        val chatName = list.first().chatName

        val items = ArrayList<DecoratedItem<*>>()

        items += HeaderItem(chatName).setTopOffset(8)

        modelItemTasks.forEach { task ->
            val taskItems = MessageItemFactory.buildItems(context, markwon, task, chat)

            // For a message that builds three items, item 0 gets an 8dp top offset, item 2 gets a
            // 60dp bottom offset and both shadows, and every item gets ImportantBackground. A
            // single-item message gets all of these.
            for (i in taskItems.indices) {
                val firstIndex = i == 0
                val lastIndex = i == taskItems.lastIndex
                val holder = taskItems[i]
                if (holder is DecorationHolder) {
                    holder.decorations = holder.decorations.copy(
                        bottomOffsetsDp = if (lastIndex) 60 else 0,
                        topOffsetsDp = if (firstIndex) 8 else 0,
                        bottomShadowRespectsOffsets = lastIndex,
                        topShadow = lastIndex,
                        bottomShadow = lastIndex,
                        backgroundColorRes = ImportantBackground
                    )
                }
            }

            items += taskItems
        }

        (items.last() as? DecorationHolder)?.let { holder ->
            holder.decorations = holder.decorations.copy(
                topShadow = false,
            )
        }
        items
    }

    override fun loadItems() = loadOperation {
        val request = suspendRequest {
            // A non-success status is thrown, so the body is never parsed as data.
            val response = apiClient.get("important_messages")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<ImportantMessage>>>().data
        }

        if (request is LoadResult.Success<List<ImportantMessage>>) {
            messages.clear()
            // The list is sorted newest first by createdAt, while remoteSource receives the
            // payload in server order.
            messages += request.payload.sortedByDescending { it.createdAt }

            render()

            remoteSource.saveMessages(request.payload)
        }

        // If the result is not Success, messages is left as it was. The state becomes EMPTY
        // whenever request.data is null or empty.
        state.value = if (request.data.isNullOrEmpty()) ListState.EMPTY else ListState.LIST
    }

    override fun onDetached() {
        // Keeping LOADING means the first load is never reported as a refresh.
        if (state.value != ListState.LOADING) {
            state.value = ListState.REFRESH_LOADING
        }
    }

    /**
     * Removes the message from the important list. Returns a lazy job that puts it back
     * when started, or null if the removal failed.
     */
    suspend fun removeRestoringAsync(messageId: Long): Deferred<LoadResult<Unit>>? {
        // The server call comes first, so the local list changes only after the server accepts the
        // removal.
        val remove = remoteSource.unimportant(messageId)

        if (remove !is LoadResult.Success) return null

        // The index and the message are captured together under the lock, so a restore can
        // reinsert the same object at its old position.
        val found = mutex.withLock {
            val i = messages.indexOfFirst { it.message.id == messageId }
            if (i == -1) null else i to messages[i]
        } ?: return null
        val (index, storedMessage) = found

        operation {
            messages.remove(storedMessage)

            render()

            if (messages.isEmpty()) {
                state.value = ListState.EMPTY
            }
        }

        // The restore job is lazy: nothing happens until the caller starts or awaits it. If it is
        // never started, the removal stays. For example, a message removed from index 2 goes back
        // to index 2 once the server call succeeds.
        return listScope.async(start = CoroutineStart.LAZY) {
            val restore = remoteSource.important(messageId)
            if (restore is LoadResult.Success) {
                operation {
                    messages.add(index, storedMessage)

                    render()

                    if (messages.isNotEmpty()) {
                        state.value = ListState.LIST
                    }
                }
            }
            return@async restore
        }
    }
}
