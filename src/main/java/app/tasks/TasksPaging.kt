package app.tasks

import android.content.Context

import androidx.lifecycle.MutableLiveData

import app.feed.item.TaskItem

import app.route.SocketClient

import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.Task
import co.quateto.core.model.TasksResponse

import com.belbero.networking.LoadResult

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TasksPaging : KoinComponent {

    private val context: Context by inject()
    private val apiService: ApiV3Service by inject()
    private val socketClient: SocketClient by inject()
    private val tasksRepository: TasksRepository by inject()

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
            val taskItems = (result as LoadResult.Success<TasksResponse>).value.data.map { task ->
                TaskItem.create(paging.context, task, label)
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
            val taskItem = TaskItem.create(paging.context, task)
            set.add(taskItem)
        }
    }

    private inner class AddTaskAction(
        private val task: Task
    ) : (MutableSet<TaskItem>) -> Unit {
        override fun invoke(set: MutableSet<TaskItem>) {
            // If an equal item is already in the set, add() leaves it in place.
            val taskItem = TaskItem.create(context, task)
            set.add(taskItem)
        }
    }

}
