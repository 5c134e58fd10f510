/*
 * Sends one close action to the shared flow. The call suspends while the buffer is full.
 */
package chat.component

import app.navigation.RequestResult
import app.ui3.CloseAction
import kotlinx.coroutines.flow.MutableSharedFlow

internal class ObserveEventsJob(
    private val stateFlow: MutableSharedFlow<RequestResult>
) {
    suspend fun run() = stateFlow.emit(CloseAction)
}
