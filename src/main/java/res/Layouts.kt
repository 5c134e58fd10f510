package res

import co.quateto.gap.R

/**
 * Layouts of the form field items.
 */
object Layouts {
    val dateField = R.layout.item_date_field
    val dateButton = R.layout.view_date_button
    val userInfo = R.layout.item_user_info
}

/**
 * Item types of the form field items.
 */
object ItemTypes {
    val dateField = R.id.date_field_item
    val userInfo = R.id.user_info_item
}

/**
 * Icons of the form field items.
 */
object Drawables {
    val datePickIcon = R.drawable.ic_date_pick
    val inputIcon = R.drawable.ic_date_field
    val clientIcon = R.drawable.ic_linkable_client
    val organizationIcon = R.drawable.ic_linkable_organization
}

/**
 * Type and view id of the spinner field item.
 */
object FieldConstants {
    val TYPE = R.id.spinner_field_item
    val SPINNER_ID = R.id.spinner
}

/**
 * Layouts of the spinner field item.
 */
object FieldLayouts {
    val SPINNER = R.layout.item_spinner_field
}

/**
 * Strings of the form field items.
 */
object StringIds {
    val userLink = R.string.user_info_link
    val CLIENT_LIST_ACTIVE_TITLE = R.string.client_list_active_title
    val CLIENT_LIST_ARCHIVED_TITLE = R.string.client_list_archived_title
}
