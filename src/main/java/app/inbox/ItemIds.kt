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
    val requestItem = R.id.inbox_request_item
    val avatar = R.id.avatar
    val platformIcon = R.id.platform_icon
    val time = R.id.time
    val title = R.id.title
    val preview = R.id.preview
    val unread = R.id.unread
}
