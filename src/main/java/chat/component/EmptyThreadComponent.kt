/*
 * Stands in for a thread when there is no valid id. Its id is -1, and both flows complete without
 * emitting, so collectors simply see no chat and no message.
 */
package chat.component

import co.quateto.core.model.Chat
import co.quateto.core.model.Thread
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class EmptyThreadComponent : ThreadComponentApi {

    override val threadId: Long = -1

    /**
     * This result is already completed as a Failure around an IllegalArgumentException, so
     * awaiting it never suspends.
     */
    private val threadResult =
        CompletableDeferred<LoadResult.Failure<Thread>>(LoadResult.Failure(IllegalArgumentException()))
    override val chatFlow: Flow<Chat> = emptyFlow()
    override val messageFlow: Flow<Message> = emptyFlow()
}
