/*
 * Passes picked attachment URIs to the view model's addAttaches inside a coroutine launched on the
 * screen's scope, and may report the result with a toast.
 */
package app.client.activity

import android.net.Uri
import android.widget.Toast
import app.ui.binding.CoroutineViewBinder
import app.ui3.TextResource
import co.quateto.messenger.view.MessageInputView
import kotlinx.coroutines.launch

private class AttachmentsSelectedHandler(
    private val screen: ClientActivityScreen,
    private val binder: CoroutineViewBinder<MessageInputView>
) : (List<Uri>) -> Unit {

    override fun invoke(uris: List<Uri>) {
        screen.scope.launch {
            val message = screen.viewModel.addAttaches(uris)

            // Only a TextResource result gives feedback: its title resource is shown as a short
            // toast, and other results are dropped.
            if (message is TextResource) {
                val context = binder.view.context
                val toast = Toast.makeText(context, message.titleRes, Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }
}
