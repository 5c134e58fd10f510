/*
 * Holds one paging source per task tab and sends refresh, search query and release calls to every
 * one of them. The tab list is fixed at construction: a positive clientId gives one chat-tasks
 * tab, and otherwise the feature flag picks two or four tabs.
 */
package app.tasks2

import app.chat2.ChatRepository
import app.config.AppFeatures
import app.navigation.TaggedCoroutineHost
import app.tasks.TaskFilter
import app.tasks.TaskRepository
import co.quateto.core.model.request.TaskRequest
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject

@Suppress("SpellCheckingInspection")
class TasksViewModel(clientId: Long) : TaggedCoroutineHost() {
    private val taskApi : TaskRepository by inject()
    private val taskBridge : ChatRepository by inject()

    // One paging source per tab; a client screen only shows that client's tasks
    val tabs =
        when {
            // Any clientId above zero takes priority over the feature flag, while zero or a
            // negative id falls through to the app-wide tabs.
            clientId > 0 -> listOf(TaskFilter.CHAT_TASKS to taskApi.observeByClientId(clientId, job))
            AppFeatures.hasSimpleTasks() -> listOf(
                TaskFilter.MY_TASKS to taskApi.observeTasks(job),
                TaskFilter.COMPLETED_TASKS to taskApi.observeAllTasks(job),
            )
            else -> listOf(
                TaskFilter.MY_TASKS to taskApi.observeTasks(job),
                TaskFilter.CREATED_BY_ME_TASKS to taskApi.observeTaskStream(job),
                TaskFilter.ALL_TASKS to taskApi.observeCompanyTasks(job),
                TaskFilter.COMPLETED_TASKS to taskApi.observeAllTasks(job),
            )
        }

    suspend fun updateDueDate(taskId: Long, dueDate: DateTime) {
        taskApi.updateTask(taskId, TaskRequest(dueAt = dueDate))
    }

    fun refreshAll() {
        for ((_, paging) in tabs) {
            paging.refresh()
        }
    }

    var tabPosition: Int = 0
    /**
     * Setting the query, even to null, passes it to every tab's source, so all tabs filter
     * together.
     */
    var searchQuery: String? = null
        set(value) {
            field = value
            for ((_, repository) in tabs) {
                repository.updateQuery(value)
            }
        }

    fun switchState(taskId: Long, isDone: Boolean) {
        // Runs in the host's scope, so the caller returns at once and gets no result.
        scope.launch {
            taskApi.switchTaskState(taskId, isDone)
        }
    }

    /**
     * Releases each tab's paging source after the parent teardown has run.
     */
    override fun onCleared() {
        super.onCleared()
        for ((_, paging) in tabs) {
            paging.release()
        }
    }
}
