/*
 * Dialog click handler that starts a FetchResponsibleUserAction and then opens the user picker.
 * The picker starts preselected with the request's current responsible user.
 */
package app.client.activity

import android.content.DialogInterface
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.user.select.SelectionParameters
import app.navigation.navigate
import selectusers.SelectUsersFragment
import kotlinx.coroutines.launch

private class SelectResponsibleUserClick(
    private val screen: ClientActivityScreen,
    private val request: InboxRequest,
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        // The action is launched and navigation does not wait for it. Unlike the other
        // responsible-user click, the picked user also makes the request ACTIVE, and mail is only
        // ever set to false.
        screen.coroutineScope.launch(
            block = FetchResponsibleUserAction(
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
