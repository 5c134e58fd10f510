/*
 * Drives user search and assignment: the user list shares this host's job, typed search text feeds
 * the list's search, and openAssignDialog posts the picked users.
 */
package assigned

import app.organization.screen.collectIn
import app.selection.UserSelectionRequest
import app.navigation.TaggedCoroutineHost
import co.quateto.core.model.SelectableUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNot

class SelectAssignedViewModel(private val deeplink: AssignedDeeplink) : TaggedCoroutineHost() {
    val selector = AssignableUserListViewModel(deeplink, job)

    val searchQuery = MutableStateFlow("")

    init {
        // Blank text is dropped before the 800 ms debounce, so clearing the box never starts a
        // search and only the last text in a burst is searched.
        collectIn(
            searchQuery.filterNot { it.isBlank() }.debounce(800),
            scope, selector::search
        )
    }

    fun openAssignDialog() {
        // Only existing users are sent; picked tag groups and new users are filtered out.
        UserSelectionRequest.post(
            AssignmentEvent(
                id = deeplink.id,
                type = deeplink.type,
                users =
                selector.selectedUsers.value.filterIsInstance<SelectableUser.ExistingUser>()
            )
        )
    }
}
