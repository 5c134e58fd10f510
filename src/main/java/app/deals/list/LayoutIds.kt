package app.deals.list

/**
 * Layouts of the list items.
 */
object LayoutIds {
    val userItem = R.layout.item_user
    val actionButtonItem = R.layout.item_action_button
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
