/*
 * Binds a MaterialButton to the view model's snippet. It gives the view binder's collectIcon the
 * snippet flow and an UpdateButtonIconAction built for this button.
 */
package app.client.activity

import co.quateto.messenger.view.MessageInputView
import app.ui.binding.CoroutineViewBinder
import com.google.android.material.button.MaterialButton

private class IconButtonBinder(
    private val view: CoroutineViewBinder<MessageInputView>,
    private val screen: ClientActivityScreen,
) : (MaterialButton) -> Unit {

    override fun invoke(button: MaterialButton) {
        view.collectIcon(
            iconFlow = screen.viewModel.snippet,
            callback = UpdateButtonIconAction(
                button = button,
            ),
        )
    }
}
