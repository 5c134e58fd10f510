/*
 * Dialog click handler that sets the screen's request status to ACTIVE and passes -1L as the
 * assigned user id in the same updateState call.
 */
package app.client.activity

import android.content.DialogInterface
import com.belbero.model.inbox.RequestStatus

private class ActivateRequestClick(private val screen: ClientActivityScreen) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        screen.updateState(
            assignedUserId = -1L,
            status = RequestStatus.ACTIVE,
        )
    }
}
