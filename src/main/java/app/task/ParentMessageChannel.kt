/*
 * Relays parent messages for one parent id through a shared flow that replays the latest value, so
 * a collector that subscribes after handle still receives the most recent message.
 */
package app.task

import com.belbero.model.message.ParentMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ParentMessageChannel(private val id: Long): ParentSource {

    override val parentId: Long
        get() = id

    private val messages = MutableSharedFlow<ParentMessage>(replay = 1)

    override suspend fun handle(message: ParentMessage) {
        messages.emit(message)
    }

    override fun observe(scope: CoroutineScope): Flow<ParentMessage> = messages

}
