package app.inbox

import co.quateto.gap.R

/**
 * Layouts of the inbox list rows.
 */
object ItemLayouts {
    val itemContact = R.layout.item_inbox_contact
    val itemRequest = R.layout.item_inbox_request
}
