package resources

import co.quateto.gap.R

/**
 * Layouts of the task form's link and performers fields.
 */
object ItemLayouts {
    val taskLinkField = R.layout.item_task_link_field
    val taskPerformers = R.layout.item_task_performers
    val tasks = R.layout.screen_tasks_list
}
