package app.inbox

import co.quateto.gap.R

/**
 * View ids and view types of the inbox list rows.
 */
object ItemIds {
    val contactItem = R.id.inbox_contact_item
    val icon = R.id.icon
    val name = R.id.name
    val subtitle = R.id.subtitle
    val actionButton = R.id.action_button
}
