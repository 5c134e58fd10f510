package assigned

import app.coroutines.collectIn
import app.events.UserSelectionChannel
import app.navigation.TaggedCoroutineHost
import co.quateto.core.model.SelectableUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNot

class SelectAssignedViewModel(private val deeplink: AssignedDeeplink) : TaggedCoroutineHost() {
    val selector = AssignableUserListViewModel(deeplink, job)

    val searchQuery = MutableStateFlow("")

    /**
     * Blank queries never reach the search, and a new search starts only after input stays
     * unchanged for 800 ms.
     */
    init {
        collectIn(
            searchQuery.filterNot { it.isBlank() }.debounce(800),
            scope, selector::search
        )
    }

    fun openAssignDialog() {
        // Only existing users are sent; selected tag groups and new users are dropped from the
        // request.
        UserSelectionChannel.send(
            UserSelectionRequest(
                deeplink.id,
                deeplink.type,
                selector.selectedUsers.value.filterIsInstance<SelectableUser.ExistingUser>()
            )
        )
    }
}
