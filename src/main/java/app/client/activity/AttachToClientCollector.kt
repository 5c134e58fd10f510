/*
 * Turns the outcome of attaching to a client into UI requests. A failure yields only a toast
 * carrying the error message. Success opens the client's call target by deeplink and then closes
 * the screen.
 */
package app.client.activity

import app.callrecord.ClientCallTarget
import app.navigation.RequestResult
import app.ui3.CloseAction
import app.ui3.DeeplinkAction
import app.ui3.ToastMessage
import com.belbero.model.contact.Client
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.FlowCollector

class AttachToClientCollector(private val result: LoadResult<Client>, private val client: Client) {
    suspend fun collectInto(collector: FlowCollector<RequestResult>) {
        if (result is LoadResult.Failure) {
            collector.emit(ToastMessage(message = result.error.message))
            // Returning here keeps a failed attach from navigating or closing.
            return
        }
        // The deeplink is emitted before the close action, so collectors receive navigation first.
        collector.emit(DeeplinkAction(ClientCallTarget(client.id)))
        collector.emit(CloseAction)
    }
}
