/*
 * Merges each batch of loaded users into every event's users state, keeping only users whose ids
 * that event lists.
 */
package app.task

import app.event.ItemExtras
import com.belbero.model.user.User
import kotlinx.coroutines.flow.FlowCollector

internal class EventUsersEmitter(val events: List<ItemExtras>) : FlowCollector<List<User>> {
    override suspend fun emit(value: List<User>) {
        updateEventUsers(value)
    }

    private suspend fun updateEventUsers(loadedUsers: List<User>) {
        events.forEach { event ->
            val users = event.users.value.toMutableList()
            // Removing every loaded id first stops a reloaded user appearing twice.
            users.removeAll { loadedUsers.map { user -> user.id }.contains(it.id) }
            users.addAll(loadedUsers.filter { event.userIds.contains(it.id) })
            event.users.value = users
        }
    }
}
