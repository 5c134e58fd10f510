/*
 * Loads a thread by id as soon as it is built, then derives its parent chat and parent message
 * from that load. The load runs on the Main dispatcher under a SupervisorJob, so one failing child
 * does not cancel the others. Both derived flows wait for the thread. Each emits at most one
 * value, and only when its repository call succeeds. A failed thread load, with null data, ends
 * them without emitting.
 */
package chat.component

import app.chat2.ThreadRepository
import co.quateto.core.model.Chat
import co.quateto.core.model.Thread
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ThreadComponent(override val threadId: Long) : ThreadComponentApi, KoinComponent {
    private val repository: ThreadRepository by inject()
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    val threadResult: Deferred<LoadResult<Thread>> = scope.async { repository.byId(threadId, true) }
    private val parentChatFlow = flow<Chat> {
        val thread = threadResult.await().data ?: return@flow
        when (val result = repository.threadChat(thread)) {
            is LoadResult.Success -> emit(result.payload)
            else -> Unit
        }
    }.shareIn(scope, SharingStarted.Eagerly, 1)
    private val threadMessageFlow = flow<Message> {
        val thread = threadResult.await().data ?: return@flow
        when (val result = repository.parentThreadMessage(thread)) {
            is LoadResult.Success -> emit(result.payload)
            else -> Unit
        }
    }.shareIn(scope, SharingStarted.Eagerly, 1)

    override val chatFlow: Flow<Chat>
        get() = parentChatFlow

    override val messageFlow: Flow<Message>
        get() = threadMessageFlow
}
