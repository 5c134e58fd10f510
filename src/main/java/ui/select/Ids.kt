package ui.select

import co.quateto.gap.R

/**
 * View ids and item types of the selection screens.
 */
object Ids {
    val toolbar = R.id.toolbar
    val searchField = R.id.searchField
    val recyclerView = R.id.recyclerView
    val progress = R.id.progress
    val chipGroup = R.id.chipGroup
    val emptyText = R.id.emptyText
    val submitButton = R.id.submitButton
    val checkbox = R.id.checkbox
    val radioButton = R.id.radioButton
    val primaryText = R.id.primaryText
    val secondaryText = R.id.secondaryText
    val textSelectableItem = R.id.textSelectableItem
}

/**
 * Layouts of the selection screens.
 */
object LayoutIds {
    val selectItems = R.layout.screen_select_items
    val textSelectableItem = R.layout.item_text_selectable
}
