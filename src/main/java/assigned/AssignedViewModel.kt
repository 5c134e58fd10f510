/*
 * Backs the assigned-users screen for one entity. It holds the data source list and turns
 * selection events into assign and unassign calls on the repository. Incoming AssignmentEvents for
 * this entity that are not local trigger assignUsers. After a successful call, assignUsers and
 * unassign each post a local event so other components update. The local flag keeps that event
 * from being assigned a second time.
 */
package assigned

import app.config.AppSettings
import app.coroutines.collectIn
import app.di2.tokenId
import app.navigation.TaggedCoroutineHost
import app.repository2.AssignedRepository
import app.selection.UserSelectionRequest
import co.quateto.core.model.SelectableUser
import com.belbero.networking.LoadResult
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class AssignedViewModel(
    private val deeplink: AssignedDeeplink
) : TaggedCoroutineHost() {

    private val repository2 by inject<AssignedRepository>()

    private val userRepository by inject<AppSettings>()

    val list = AssignedDataSource(deeplink, job)

    init {
        UserSelectionRequest.events().collectIn(scope) { result ->
            if (result is AssignmentEvent && result.type == deeplink.type) {
                if (result.id == deeplink.id && !result.local) {
                    assignUsers(users = result.users)
                }
            }
        }
    }

    fun isCurrentUser(id: Long): Boolean {
        // Compares the given id against the token id held in settings.
        return userRepository.settingsService.tokenId() == id
    }

    /**
     * With NonCancellable, the request and the follow-up event still finish if the scope's job is
     * cancelled.
     */
    private fun assignUsers(users: List<SelectableUser.ExistingUser>) = scope.launch(NonCancellable) {
        val selectedIds = users.map { it.user.id }
        val result = repository2.assignUsers(
            type = deeplink.type.entityType,
            id = deeplink.id,
            userIds = selectedIds,
        )
        if (result is LoadResult.Success) {
            // Only users the server did not report as failed are broadcast. For example, ids 1, 2,
            // 3 with failedIds [2] post users 1 and 3. A non-success result posts nothing.
            val filtered = users.filter { it.user.id !in result.data.failedIds }
            // complete - notify to update live data in other components
            UserSelectionRequest.post(
                result = AssignmentEvent(
                    type = deeplink.type,
                    id = deeplink.id,
                    users = filtered,
                    local = true,
                )
            )
        }
    }

    fun unassign(user: SelectableUser.ExistingUser) = scope.launch(NonCancellable) {
        val result = repository2.unassignUsers(
            type = deeplink.type.entityType,
            id = deeplink.id,
            userIds = listOf(element = user.user.id),
        )
        // Posts only if this user's id is absent from failedIds. removed = true marks the event as
        // an unassignment.
        if (result is LoadResult.Success && user.user.id !in result.data.failedIds) {
            // complete - notify to update live data in other components
            UserSelectionRequest.post(
                result = AssignmentEvent(
                    type = deeplink.type,
                    id = deeplink.id,
                    users = listOf(element = user),
                    local = true,
                    removed = true,
                )
            )
        }
    }
}
