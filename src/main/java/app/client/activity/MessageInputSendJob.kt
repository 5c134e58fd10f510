/*
 * Suspending job that lets the user pick files for the message input and hands them to the view
 * model. It finds the host activity from the input view's context and opens the upload dialog
 * limited to the accepted MIME type. It then adds the picked files and shows a toast when adding
 * returns a text result.
 */
package app.client.activity

import android.widget.Toast
import app.activity.findActivity
import upload.UploadDialog
import co.quateto.messenger.view.MessageInputView
import app.ui.binding.CoroutineViewBinder
import app.ui3.TextResource
import app.ui.awaitFirst

private class MessageInputSendJob(
    private val view: CoroutineViewBinder<MessageInputView>,
    private val screen: ClientActivityScreen,
) : suspend () -> Unit {

    override suspend fun invoke() {
        val hostActivity = findActivity(
            context = view.get().context,
        )
        // Without a host activity the file picker cannot open, so the job ends without any message
        // to the user.
        if (hostActivity == null) {
            return
        }
        // awaitFirst waits for the first accept-type value before the dialog opens.
        val attaches = UploadDialog.selectFiles(
            activity = hostActivity,
            mimeTypes = screen.viewModel.attachConfig.acceptType.awaitFirst().mimeType,
        )
        val result = screen.viewModel.addAttaches(
            attaches = attaches,
        )
        // Only a TextResource result is shown, as a short toast; any other result is dropped.
        if (result is TextResource) {
            Toast.makeText(view.get().context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
}
