package resources

import co.quateto.gap.R

/**
 * Icons of the task form's link and performers fields and of the chat destinations.
 */
object ItemDrawables {
    val client = R.drawable.ic_linkable_client
    val deal = R.drawable.ic_linkable_deal
    val discussion = R.drawable.ic_linkable_discussion
    val checkedIcon = R.drawable.ic_task_link_checked
    val uncheckedIcon = R.drawable.ic_task_link_unchecked
    val users = R.drawable.ic_task_performers
    val openTask = R.drawable.ic_feed_task
    val editDueDate = R.drawable.ic_task_due_date
    val emptyTasks = R.drawable.ic_empty_tasks
}
