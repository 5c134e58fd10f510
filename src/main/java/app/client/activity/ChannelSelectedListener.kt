/*
 * Dialog callback that stores its captured input channel as the view model's selected chat and
 * ignores the dialog argument.
 */
package app.client.activity

import android.content.DialogInterface
import co.quateto.inbox.model.InputChannel

private class ChannelSelectedListener(
    private val screen: ClientActivityScreen,
    private val channel: InputChannel
) : (DialogInterface) -> Unit {

    override fun invoke(p1: DialogInterface) {
        screen.viewModel.selectedChat.value = channel
    }
}
