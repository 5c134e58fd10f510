/*
 * Dialog click handler that sets mail to false and hands ResetStateAction to updateState as its
 * job.
 */
package app.client.activity

import android.content.DialogInterface

private class ResetScreenClick(private val screen: ClientActivityScreen) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        screen.updateState(
            mail = false,
            job = ResetStateAction(
                screen = screen,
            ),
        )
    }
}
