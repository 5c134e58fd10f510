/*
 * Lists users who can still be assigned to the deeplink's entity, loaded in pages with unassigned
 * set, and tracks which of them have been picked. buildItems reads selectedUsers to tick rows, and
 * setSelected replaces that list, so rows built afterwards show the new choice.
 */
package assigned

import app.items3.DecoratedItem
import co.quateto.core.model.SelectableUser
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class AssignableUserListViewModel(
    deeplink: AssignedDeeplink,
    parentJob: Job
) : AssignedDataSource(deeplink, parentJob) {

    val selectedUsers = MutableStateFlow<List<SelectableUser>>(value = emptyList())

    override fun observeAssignEvents() {
        // do nothing
    }

    /**
     * The id argument goes out as userId, while the entity id always comes from the deeplink.
     */
    override suspend fun loadAssigned(id: Long, query: String?): LoadResult<List<User>> {
        return repository.loadAssignedUsers(
            type = deeplink.type.entityType,
            id = deeplink.id,
            limit = pageSize,
            unassigned = true,
            userId = id,
            query = query,
        )
    }

    /**
     * Takes the last SelectableUserItem only; if that row holds another SelectableUser kind, the
     * result is -1 without looking at earlier rows. An empty list also gives -1.
     */
    override fun findLastUserId(items: List<DecoratedItem<*>>): Long {
        val last = items.findLast { it is SelectableUserItem } as? SelectableUserItem
        val lastUser = last?.user as? SelectableUser.ExistingUser
        return lastUser?.user?.id ?: -1
    }

    override fun buildItems(users: List<User>, query: String?): List<DecoratedItem<*>> {
        val selectedUsers = this.selectedUsers.value.filterIsInstance<SelectableUser.ExistingUser>()
        // Selection matches by user id, so a freshly loaded User counts as selected when an
        // earlier pick had the same id.
        val selectedIds = selectedUsers.mapTo(destination = arrayListOf(), transform = { it.user.id })

        return users.mapTo(destination = ArrayList(users.size)) { user ->
            with(SelectableUserItem) {
                val item = create(context,
                    user = SelectableUser.ExistingUser(user = user),
                    onlineProvider = onlineProvider,
                    highlight = query
                )
                item.withDivider().setLeftOffset(72)
                val selected = user.id in selectedIds
                item.isSelected = selected
                item
            }
        }.also { items ->
            items.lastOrNull()?.apply {
                // The final row drops its divider and gets extra bottom space.
                divider(false).respectOffsets().setBottomOffset(88)
            }
        }
    }

    fun setSelected(user: SelectableUser, selected: Boolean) {
        // LinkedHashSet keeps pick order and drops duplicates. Removal depends on SelectableUser
        // equality.
        val result = LinkedHashSet<SelectableUser>()

        result.addAll(selectedUsers.value)
        if (selected) {
            result.add(user)
        } else {
            result.remove(user)
        }

        // StateFlow skips a value equal to the current one, so re-selecting an already chosen user
        // emits nothing.
        selectedUsers.value = result.toList()
    }
}
