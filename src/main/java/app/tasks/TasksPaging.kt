package app.tasks

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import app.feed.item.DateHeaderItem2
import app.feed.item.TaskItem
import app.items3.DecoratedItem
import app.parcel.ListState
import app.repository2.SimpleDataSource
import app.ui.formatLocalDate

import app.route.SocketClient

import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.Task
import co.quateto.core.model.TaskEvent
import co.quateto.core.model.TaskStatus
import co.quateto.core.model.TasksResponse

import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * One paged task list of the tasks tab: the server's `tasks` list for one filter (status, author,
 * performer, chat or client), searched by [updateQuery]. Open tasks are grouped under a header per
 * due date; completed tasks are listed by completion time, latest first.
 */
class TasksPaging private constructor(
    private val status: TaskStatus,
    private val userId: Long? = null,
    private val performerId: Long? = null,
    private val chatId: Long? = null,
    private val clientId: Long? = null,
    /** The tab's badge count; see the factories for which list shows which. */
    val count: LiveData<Int>,
    scope: Job
) : SimpleDataSource<Task>(parentJob = scope), KoinComponent {

    private val context: Context by inject()
    private val apiService: ApiV3Service by inject()
    private val socketClient: SocketClient by inject()
    private val tasksRepository: TaskRepository by inject()

    /**
     * Open tasks: by due date, earliest first, then by id. Completed tasks: by doneAt, latest
     * first, then by due date and id.
     */
    private val comparator: Comparator<TaskItem> =
        if (status == TaskStatus.DONE) ThenByIdAscComparator(ThenByDueAtAscComparator(DoneAtAscComparator()))
        else ThenByIdFallbackComparator(ThenByDueAtDescComparator(Comparator { _, _ -> 0 }))

    init {
        socketClient.listenOn(listScope) { event ->
            operation { if (applyTaskEvent(event)) render(this) }
        }
    }

    /**
     * A created or changed task replaces its row, or is added, when it belongs to this list, and
     * leaves the list when it no longer does (done, undone, reassigned); a deleted task leaves it.
     */
    private fun applyTaskEvent(event: NotificationEvent): Boolean {
        if (event is DeleteEvent && event.key == EventKey.TASK_DELETE) return items.removeAll { it.id == event.entityId }
        val task = (event as? TaskEvent)?.trackable ?: return false
        val set = items.map { TaskItem(context, it) }.toMutableSet()
        val shown = set.firstOrNull { it.task.id == task.id }
        when {
            !belongs(task) -> shown?.let { set.remove(it) } ?: return false
            shown != null -> ReplaceTaskAction(shown, this, task)(set)
            else -> AddTaskAction(task)(set)
        }
        items.clear()
        items.addAll(set.map { it.task })
        return true
    }

    /** Whether [task] is one of this list's: its status, filter and search. */
    private fun belongs(task: Task) = task.status == status &&
        (performerId == null || task.performers.any { it.id == performerId }) &&
        (userId == null || task.user.id == userId) && (chatId == null || task.chatId == chatId) &&
        (clientId == null || task.clientId == clientId) && task.content.contains(query.value, ignoreCase = true)

    fun getLoadState(): StateFlow<ListState> = loadStateFlow

    fun getRefreshing(): Flow<Boolean> = loadStateFlow.map { it == ListState.REFRESH_LOADING }

    /**
     * Reloads the list from the first page, keeping the shown items until the answer comes.
     */
    fun refresh() = setLoading(false)

    /**
     * A null query counts as no search.
     */
    fun updateQuery(query: String?) = setQuery(query.orEmpty())

    /**
     * Cancels the loads and empties the list for good; the paging cannot be used afterwards.
     */
    fun release() = reset()

    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<Task>> {
        // The next page starts after the last task shown; an empty list asks for the first page.
        val anchorId = list.lastOrNull { it is TaskItem }?.let { (it as TaskItem).task.id }
        val result = suspendRequest(requestBlock = {
            apiService.tasks(
                pageSize = threshold,
                status = status,
                anchorId = anchorId,
                chatIds = listOfNotNull(chatId),
                performerIds = listOfNotNull(performerId),
                userId = userId,
                clientId = clientId,
                content = query.value
            )
        })
        if (result is LoadResult.Success) {
            tasksRepository.cacheTasks(result.payload.data)
            (count as? MutableLiveData<Int>)?.postValue(result.payload.meta.urgentTasksCount)
        }
        return when (result) {
            is LoadResult.Success -> LoadResult.Success(result.payload.data, result.code, result.message)
            is LoadResult.Failure -> LoadResult.Failure(result.error, null, result.apiErrors, result.code, result.message)
            is LoadResult.Loading -> LoadResult.Loading(null)
        }
    }

    override suspend fun mapToItems(items: List<Task>): List<DecoratedItem<*>> {
        val highlight = query.value.takeIf { it.isNotBlank() }
        val taskItems = items.distinctBy { it.id }.map { TaskItem(context, it, highlight) }.sortedWith(comparator)
        if (status == TaskStatus.DONE) return taskItems
        // Open tasks with a due date come under a header of that date; those without one follow
        // the dated ones, with no header.
        val result = mutableListOf<DecoratedItem<*>>()
        taskItems.groupBy { it.task.dueAt?.toLocalDate() }.forEach { (date, group) ->
            if (date != null) result.add(DateHeaderItem2(date.formatLocalDate(context), date))
            result.addAll(group)
        }
        return result
    }

    /**
     * Sorts by doneAt, latest first; a null doneAt sorts after every set one.
     */
    private class DoneAtAscComparator : Comparator<TaskItem> {
        override fun compare(left: TaskItem, right: TaskItem): Int {
            val leftDoneAt = left.task.doneAt
            val rightDoneAt = right.task.doneAt
            return compareValues(rightDoneAt, leftDoneAt)
        }
    }

    /**
     * Negated millis put later times first: 200 becomes -200 and precedes 100 at -100. A null
     * doneAt sorts first.
     */
    private class DoneAtDescComparator : Comparator<TaskItem> {
        override fun compare(left: TaskItem, right: TaskItem): Int {
            val leftDate = left.task.doneAt?.let { -it.millis }
            val rightDate = right.task.doneAt?.let { -it.millis }
            return compareValues(leftDate, rightDate)
        }
    }

    /**
     * Breaks ties of the wrapped comparator by dueAt, earliest first, with a null dueAt first.
     */
    private class ThenByDueAtAscComparator(
        private val comparator: Comparator<TaskItem>
    ) : Comparator<TaskItem> {
        override fun compare(left: TaskItem, right: TaskItem): Int {
            return comparator.compare(left, right)
                .takeIf { it != 0 }
                ?: compareValues(left.task.dueAt, right.task.dueAt)
        }
    }

    /**
     * The double reversal still yields earliest dueAt first: 100 vs 200 compares -200 with -100,
     * putting 100 first. A null dueAt sorts last.
     */
    private class ThenByDueAtDescComparator(
        private val comparator: Comparator<TaskItem>
    ) : Comparator<TaskItem> {
        override fun compare(left: TaskItem, right: TaskItem): Int {
            return comparator.compare(left, right)
                .takeIf { it != 0 }
                ?: compareValues(right.task.dueAt?.let { -it.millis }, left.task.dueAt?.let { -it.millis })
        }
    }

    /**
     * Items compare as 0 only when the wrapped comparator ties and the ids also match.
     */
    private class ThenByIdAscComparator(
        private val comparator: Comparator<TaskItem>
    ) : Comparator<TaskItem> {
        override fun compare(left: TaskItem, right: TaskItem): Int {
            return comparator.compare(left, right)
                .takeIf { it != 0 }
                ?: compareValues(left.task.id, right.task.id)
        }
    }

    private class ThenByIdFallbackComparator(
        private val comparator: Comparator<TaskItem>
    ) : Comparator<TaskItem> {
        override fun compare(left: TaskItem, right: TaskItem): Int {
            return comparator.compare(left, right)
                .takeIf { it != 0 }
                ?: compareValues(left.task.id, right.task.id)
        }
    }

    private class LoadTasksAction(
        private val result: LoadResult<TasksResponse>,
        private val paging: TasksPaging,
        private val label: String
    ) : (MutableSet<TaskItem>) -> Unit {
        override fun invoke(set: MutableSet<TaskItem>) {
            // Only valid for a Success result; any other LoadResult throws ClassCastException
            // here.
            val taskItems = (result as LoadResult.Success<TasksResponse>).payload.data.map { task ->
                TaskItem(paging.context, task, label)
            }
            set.addAll(taskItems)
        }
    }

    /**
     * Both setters are no-ops, so observers only ever see the initial 0.
     */
    private class PendingCountLiveData : MutableLiveData<Int>(0) {
        override fun postValue(value: Int?) {
            // override to prevent updates
        }
        override fun setValue(value: Int?) {
            // override to prevent updates
        }
    }

    private class DoneCountLiveData : MutableLiveData<Int>(0) {
        override fun postValue(value: Int?) {
            // override to prevent updates
        }
        override fun setValue(value: Int?) {
            // override to prevent updates
        }
    }

    private class OverdueCountLiveData : MutableLiveData<Int>(0) {
        override fun postValue(value: Int?) {
            // override to prevent updates
        }
        override fun setValue(value: Int?) {
            // override to prevent updates
        }
    }

    private class ReplaceTaskAction(
        private val item: TaskItem,
        private val paging: TasksPaging,
        private val task: Task
    ) : (MutableSet<TaskItem>) -> Unit {
        override fun invoke(set: MutableSet<TaskItem>) {
            // Removal comes first because add() on a set keeps an existing equal element, which
            // would drop the new one.
            set.remove(item)
            val taskItem = TaskItem(paging.context, task)
            set.add(taskItem)
        }
    }

    private inner class AddTaskAction(
        private val task: Task
    ) : (MutableSet<TaskItem>) -> Unit {
        override fun invoke(set: MutableSet<TaskItem>) {
            // If an equal item is already in the set, add() leaves it in place.
            val taskItem = TaskItem(context, task)
            set.add(taskItem)
        }
    }

    companion object {
        /** Open tasks of the whole company; the badge stays at 0. */
        fun createAllTasks(companyId: Long, scope: Job) =
            TasksPaging(TaskStatus.UNDONE, count = PendingCountLiveData(), scope = scope)

        /** Open tasks the user performs; the badge counts the user's urgent tasks. */
        fun createMyTasks(userId: Long, scope: Job) =
            TasksPaging(TaskStatus.UNDONE, performerId = userId, count = MutableLiveData(0), scope = scope)

        /** Open tasks the user created; the badge stays at 0. */
        fun createCreatedByMeTasks(author: Long, scope: Job) =
            TasksPaging(TaskStatus.UNDONE, userId = author, count = PendingCountLiveData(), scope = scope)

        /** Open tasks of one client; the badge stays at 0. */
        fun createClientTasks(clientId: Long, scope: Job) =
            TasksPaging(TaskStatus.UNDONE, clientId = clientId, count = PendingCountLiveData(), scope = scope)

        /** Open tasks of one chat; the badge stays at 0. */
        fun createChatTasks(chatId: Long, scope: Job) =
            TasksPaging(TaskStatus.UNDONE, chatId = chatId, count = OverdueCountLiveData(), scope = scope)

        /** Completed tasks; the badge stays at 0. */
        fun createCompletedTasks(scope: Job) =
            TasksPaging(TaskStatus.DONE, count = DoneCountLiveData(), scope = scope)
    }
}
