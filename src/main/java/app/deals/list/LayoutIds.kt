package app.deals.list

/**
 * Layouts of the list items.
 */
object LayoutIds {
    val userItem = R.layout.item_user
    val actionButtonItem = R.layout.item_action_button
    val TEXT_ICON = R.layout.item_text_icon
    val TEXT_COUNTER_BUTTON = R.layout.item_text_counter_button
}

/**
 * Icons of the list items.
 */
object DrawableDefaults {
    /**
     * Shown beside a chat editor.
     */
    val editorIcon = R.drawable.ic_chat_editor

    /**
     * Shown beside the chat owner.
     */
    val ownerIcon = R.drawable.ic_chat_owner

    /**
     * The chevron at the end of a row that opens something.
     */
    val END_ICON_RES = R.drawable.ic_chevron_end
}

/**
 * Text colours of the list items.
 */
object ItemColors {
    /**
     * Name of a suspended user.
     */
    val suspended = R.color.user_suspended_text

    /**
     * Name of an active user.
     */
    val normal = R.color.user_name_text
}
