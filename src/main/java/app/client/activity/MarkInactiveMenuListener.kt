/*
 * Menu item callback that asks the screen to set the request status to INACTIVE, whichever item
 * fired it.
 */
package app.client.activity

import android.view.MenuItem
import com.belbero.model.inbox.RequestStatus

private class MarkInactiveMenuListener(
    private val screen: ClientActivityScreen
) : (MenuItem) -> Unit {

    override fun invoke(p1: MenuItem) {
        screen.updateRequestStatus(requestStatus = RequestStatus.INACTIVE)
    }
}
