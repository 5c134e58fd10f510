/*
 * Dialog click handler that starts an AssignResponsibleUserAction and then opens the user picker.
 * The picker starts preselected with the request's current responsible user.
 */
package app.client.activity

import android.content.DialogInterface
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.user.select.SelectionParameters
import app.navigation.navigate
import selectusers.SelectUsersFragment
import kotlinx.coroutines.launch

private class SelectResponsibleRequestClick(
    private val screen: ClientActivityScreen,
    private val request: InboxRequest,
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        // The action is launched and navigation does not wait for it. The picked user then goes
        // through AssignResponsibleUserAction, which sets mail from the pick but leaves status
        // alone.
        screen.coroutineScope.launch(
            block = AssignResponsibleUserAction(
                screen = screen,
            ),
        )
        screen.rootRouter.navigate(
            direction = SelectUsersFragment(
                parameters = SelectionParameters.SelectInboxResponsible(
                    responsibleUserId = request.responsibleUserId,
                ),
            ),
        )
    }
}
