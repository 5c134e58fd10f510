/*
 * Keeps a button's icon tint in step with the presenter's attachments flow, collected through the
 * message-input binder. The class is itself a function of the button, so invoking it does the
 * binding.
 */
package messenger

import app.ui.binding.CoroutineViewBinder
import co.quateto.messenger.view.MessageInputView
import com.google.android.material.button.MaterialButton

internal class ButtonBinder(
    private val messageInput: CoroutineViewBinder<MessageInputView>,
    private val chatScreen: ChatScreen
) : (MaterialButton) -> Unit {
    fun bindButton(button: MaterialButton) {
        messageInput.collectFlow(
            chatScreen.getPresenterFromScreen().getAttachesFlow()
        ) { ifNotEmpty ->
            IconTintUpdater(button = button).applyTint(value = ifNotEmpty)
        }
    }

    override fun invoke(attachButton: MaterialButton) {
        bindButton(attachButton)
    }
}
