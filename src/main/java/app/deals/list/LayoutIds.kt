package app.deals.list

/**
 * Layouts of the list items.
 */
object LayoutIds {
    val userItem = R.layout.item_user
    val actionButtonItem = R.layout.item_action_button
    val dealItem = R.layout.item_deal
    val TEXT_ICON = R.layout.item_text_icon
    val TEXT_COUNTER_BUTTON = R.layout.item_text_counter_button
    val buttonItem = R.layout.item_deals_button
    val dialogItem = R.layout.item_dialog_card
    val LINKIFY_TEXT = R.layout.item_linkify_text
    val textItem = R.layout.item_deals_text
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

/**
 * Colours of the deal rows.
 */
object Colors {
    /**
     * Muted-bell marker, and the stage chip of a deal without a stage.
     */
    val secondary = R.color.deal_secondary
}

/**
 * Stage chip colours of closed deals.
 */
object DealColors {
    val successful = R.color.deal_successful
    val failed = R.color.deal_failed
    val archived = R.color.deal_archived
}

/**
 * Texts of the deal rows and their group headers.
 */
object DealStrings {
    val successful = R.string.deal_state_successful
    val failed = R.string.deal_state_failed
    val archived = R.string.deal_state_archived
    val activeDeals = R.string.deals_active
    val closedDeals = R.string.deals_closed
    val noActiveTasks = R.string.deal_no_active_tasks
}

/**
 * The button row (ButtonItem): its view type and the button it holds.
 */
object ItemConstants {
    val buttonType = R.id.button_item
    val buttonId = R.id.button
    val dialogType = R.id.dialog_card_item
    val titleId = R.id.dialog_card_title
    val messageId = R.id.dialog_card_message
    val iconId = R.id.dialog_card_icon
    val positiveButtonId = R.id.dialog_card_positive
    val negativeButtonId = R.id.dialog_card_negative
    val textType = R.id.deals_text_item
}
