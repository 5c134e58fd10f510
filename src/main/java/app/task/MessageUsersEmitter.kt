/*
 * Matches each batch of loaded users to message tasks by user id, emits the user to each matched
 * task and removes it from the shared pending map.
 */
package app.task

import com.belbero.model.user.User
import kotlinx.coroutines.flow.FlowCollector

internal class MessageUsersEmitter(val tasks: List<MessageTask>, val tasksByUuid: MutableMap<String, MessageTask>) : FlowCollector<List<User>> {
    override suspend fun emit(value: List<User>) {
        collectUsers(value)
    }

    private suspend fun collectUsers(loadedUsers: List<User>) {
        tasks.forEach { task ->
            loadedUsers.firstOrNull { it.id == task.userTask.userId }?.let { user ->
                task.userTask.emitUser(user)
                tasksByUuid.remove(task.uuid)
            }
        }
    }
}
