/*
 * Dialog click handler that sets the screen's request status to INACTIVE, with no other field
 * passed to updateState.
 */
package app.client.activity

import android.content.DialogInterface
import com.belbero.model.inbox.RequestStatus

private class DeactivateRequestClick(private val screen: ClientActivityScreen) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        screen.updateState(
            status = RequestStatus.INACTIVE,
        )
    }
}
