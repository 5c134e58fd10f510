package app.deals.list

/**
 * Item view types and the view ids the list items look up.
 */
object AppUtils {
    val TEXT_ICON_TYPE = R.id.text_icon_item
    val TEXT_COUNTER_BUTTON_TYPE = R.id.text_counter_button_item

    val TITLE_VIEW_ID = R.id.title
    val COUNTER_VIEW_ID = R.id.counter
    val SCREEN_MARKER_ID = R.id.screen_marker
    val LINKIFY_TEXT_TYPE = R.id.linkify_text_item
}
