/*
 * Handles activation of the message input. If a snippet is present, it is set again and focus
 * returns to the end of the input. If none is present, the keyboard is hidden and a UnitParcel
 * event goes to the root router. Focus then returns only if awaitSnippetText reports true.
 */
package app.client.activity

import co.quateto.messenger.view.MessageInputView
import app.ui.binding.CoroutineViewBinder
import app.ui.keyboard.hideKeyboard
import app.parcel.UnitParcel
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.take

private class MessageTextObserver(
    private val view: CoroutineViewBinder<MessageInputView>,
    private val screen: ClientActivityScreen,
) : suspend () -> Unit {

    override suspend fun invoke() {
        // take(1).firstOrNull() reads at most one value, so a flow that completes without emitting
        // gives null and takes the else branch.
        val snippet = screen.viewModel.snippet.take(1).firstOrNull()
        if (snippet != null) {
            screen.viewModel.setSnippet(
                snippet = snippet,
            )
            view.get().focusInputAtEnd()
        } else {
            view.get().hideKeyboard()
            screen.handleEvent(
                event = UnitParcel(),
                router = screen.rootRouter,
            )
            // A false result leaves the input unfocused with the keyboard hidden.
            if (screen.viewModel.awaitSnippetText()) {
                view.get().focusInputAtEnd()
            }
        }
    }
}
