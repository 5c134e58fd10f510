/*
 * Coroutine action that takes the first user from the loader fed by SelectedUsersChannel. In one
 * updateState call it assigns that user's id and marks the request ACTIVE.
 */
package app.client.activity

import app.users.currentUserLoader
import app.users.select.SelectedUsersChannel
import com.belbero.model.inbox.RequestStatus
import kotlinx.coroutines.CoroutineScope

internal class FetchResponsibleUserAction(private val screen: ClientActivityScreen) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val responsibleUser = currentUserLoader(
            SelectedUsersChannel,
        )
            .first()
        val responsibleUserId = responsibleUser.id()
        // Unlike AssignResponsibleUserAction, mail is never set to true here: picking id 7 while
        // the current user is 7 passes null.
        screen.updateState(
            assignedUserId = responsibleUserId,
            status = RequestStatus.ACTIVE,
            // false only when someone other than the current user was chosen, otherwise left unset
            mail = false.takeIf { responsibleUserId != screen.viewModel.currentUserId },
        )
    }
}
