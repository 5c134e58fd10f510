package tags

import co.quateto.gap.R

/**
 * Item type and view ids of the tag list row (layout tag_list_item).
 */
object TagConstants {
    val tagItem = R.id.tagItem
    val tagName = R.id.tagName
    val tagCount = R.id.tagCount
    val tagColor = R.id.tagColor
    val tagAction = R.id.tagAction
    val tagSelect = R.id.tagSelect
}

/**
 * Layouts of the tag screens.
 */
object TagLayouts {
    val tagListItem = R.layout.tag_list_item
    val tagScreen = R.layout.screen_tag
}

/**
 * View and menu ids of the tag screen.
 */
object TagIds {
    val toolbar = R.id.toolbar
    val recycler = R.id.recycler_view
    val progress = R.id.progress
    val deleteMenuItem = R.id.tagDelete
}

/**
 * Texts of the tag screen's delete action and its confirmation.
 */
object TagStrings {
    val menuDelete = R.string.tag_delete
    val deleteTitle = R.string.tag_delete_title
    val deleteMessage = R.string.tag_delete_message
    val deleteConfirm = R.string.tag_delete
    val deleteCancel = R.string.tag_delete_cancel
}

/** Icons of the tag screen. */
object TagIcons {
    val delete = R.drawable.ic_tag_delete
}

/** Colours of the tag screen. */
object TagColors {
    val tint = R.color.tag_icon_tint
}
