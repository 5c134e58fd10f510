/*
 * Coroutine action that takes the first user from the loader fed by SelectedUsersChannel and makes
 * that user's id the screen's assigned user.
 */
package app.client.activity

import app.users.currentUserLoader
import app.users.select.SelectedUsersChannel
import kotlinx.coroutines.CoroutineScope

internal class AssignResponsibleUserAction(private val screen: ClientActivityScreen) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val responsibleUser = currentUserLoader(
            SelectedUsersChannel,
        )
            .first()
        val responsibleUserId = responsibleUser.id()
        // mail is true only when the picked id equals the current user's id (7 and 7 give true, 7
        // and 9 give false), and status is not passed.
        screen.updateState(
            assignedUserId = responsibleUserId,
            mail = responsibleUserId == screen.viewModel.currentUserId,
        )
    }
}
