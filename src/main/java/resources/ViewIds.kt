package resources

import co.quateto.gap.R

/**
 * Item types and view ids of the task form's link and performers fields.
 */
object ViewIds {
    val taskLinkFieldType = R.id.task_link_field_item
    val button = R.id.button
    val outlineLayout = R.id.outlineLayout
    val title = R.id.title
    val label = R.id.label
    val checkButton = R.id.checkButton
    val taskPerformers = R.id.task_performers_item
    val container = R.id.container
    val placeholder = R.id.placeholder
    val list = R.id.list
    val refresh = R.id.refresh
    val empty = R.id.empty
    val progress = R.id.progress
}
