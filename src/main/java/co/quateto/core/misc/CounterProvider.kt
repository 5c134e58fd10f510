package co.quateto.core.misc

import co.quateto.core.model.Chat
import co.quateto.core.model.crm.Funnel
import com.belbero.model.DataEnvelope
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * The unread counters of the main tabs and the funnel list: how many discussions, deals and
 * threads have unread messages, how many tasks need attention, and the unread deals of each
 * funnel. The server counts them (GET counters). A chat or task change heard over the socket
 * cannot tell whether the chat was counted before, so it asks for a new count instead of
 * adjusting the numbers here.
 */
class CounterProvider : KoinComponent {

    private val api: HttpClient by inject()

    /**
     * A failed load does not end the reload loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Null until the first load succeeds; the count flows read it as zero.
     */
    private val counters = MutableStateFlow<UnreadCounters?>(null)

    /**
     * Conflated, so a burst of socket events while a load runs ends in a single further load.
     */
    private val reloads = Channel<Unit>(Channel.CONFLATED)

    init {
        scope.launch {
            for (request in reloads) {
                fetchCounters()
            }
        }
    }

    /**
     * Called when the main screen starts a session: drops the counts of an earlier session and
     * loads the current ones.
     */
    fun start() {
        counters.value = null
        loadCounters()
    }

    /**
     * Returns at once; the load runs in the background.
     */
    fun loadCounters() {
        reloads.trySend(Unit)
    }

    /**
     * The chat was read, left or deleted: it no longer counts, so the counters are reloaded.
     */
    fun removeChat(chatId: Long) {
        Timber.d("Chat $chatId left the unread counters")
        loadCounters()
    }

    /**
     * The chat changed (new message, stage, membership); its discussion, deal or funnel count may
     * have changed with it.
     */
    fun onChatUpdated(chat: Chat, funnel: Funnel?) {
        Timber.d("Chat ${chat.id} (${chat.chatSubtype}, funnel ${funnel?.id}) changed")
        loadCounters()
    }

    /**
     * A task was created, changed or deleted. The task count comes with the other counters.
     */
    fun updateTasksCount() {
        loadCounters()
    }

    /**
     * Unread deals per funnel id; a funnel without unread deals has no entry (null).
     */
    fun getFunnelCounts(): Flow<Map<Long, Int?>> =
        counters.map { it?.funnels.orEmpty() }.distinctUntilChanged()

    fun getDiscussionCount(): Flow<Int> = countOf { it.discussions }

    fun getThreadCount(): Flow<Int> = countOf { it.threads }

    fun getDealCount(): Flow<Int> = countOf { it.deals }

    fun getTasksCount(): Flow<Int> = countOf { it.tasks }

    private fun countOf(select: (UnreadCounters) -> Int): Flow<Int> =
        counters.map { it?.let(select) ?: 0 }.distinctUntilChanged()

    /**
     * A failure keeps the counts shown so far.
     */
    private suspend fun fetchCounters() {
        val result = suspendRequest({
            val response = api.get("counters")
            // Non-success responses are thrown instead of parsed as a body.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<UnreadCounters>>().data
        })
        when (result) {
            is LoadResult.Success -> counters.value = result.payload
            is LoadResult.Failure -> Timber.w(result.error, "Could not load counters")
            else -> {}
        }
    }

    /**
     * The "counters" response: counts of chats with unread messages by kind, tasks needing
     * attention, and unread deal chats by funnel id.
     */
    @Serializable
    private class UnreadCounters(
        val discussions: Int = 0,
        val deals: Int = 0,
        val threads: Int = 0,
        val tasks: Int = 0,
        val funnels: Map<Long, Int> = emptyMap(),
    )
}
