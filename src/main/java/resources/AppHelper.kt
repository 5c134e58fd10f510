package resources

import co.quateto.gap.R

/**
 * Texts of the task list: the task's action sheet and the empty list.
 */
object AppHelper {
    val taskActions = R.string.task_actions
    val openTask = R.string.task_action_open
    val editDueDate = R.string.task_action_edit_due_date
    val openDiscussion = R.string.task_action_open_discussion
    val openDeal = R.string.task_action_open_deal
    val openClient = R.string.task_action_open_client
    val emptyTitle = R.string.tasks_empty_title
    val emptyMessage = R.string.tasks_empty_message
}
