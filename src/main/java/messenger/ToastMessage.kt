/*
 * These are string resource ids for the message rows and the actions sheet, kept as Ints and
 * turned into text through Android resources.
 */
package messenger

import co.quateto.gap.R

/**
 * Texts of the message rows and of the message actions sheet.
 */
object ToastMessage {
    val actionsTitle = R.string.message_actions_title
    val addReaction = R.string.message_action_add_reaction
    val cancel = R.string.message_action_cancel
    val copyText = R.string.message_action_copy
    val createTask = R.string.message_action_create_task
    val createThread = R.string.message_action_create_thread
    val delete = R.string.message_action_delete
    val edit = R.string.message_action_edit
    val markImportant = R.string.message_action_mark_important
    val moreReactions = R.string.message_action_more_reactions
    val reactionsTitle = R.string.message_reactions_title
    val reply = R.string.message_action_reply
    val retry = R.string.message_action_retry
    val share = R.string.message_action_share
    val unknown_parent_message = R.string.unknown_parent_message
    /**
     * This is the counterpart of markImportant, and each of the two has its own string resource.
     */
    val unmarkImportant = R.string.message_action_unmark_important
    val markRead = R.string.message_action_mark_read
    val resend = R.string.message_action_resend
}
