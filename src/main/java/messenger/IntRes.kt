/*
 * Holds layout resource ids for message rows, the input bar and the reaction sheets as Ints, read
 * from R.layout on the object's first use.
 */
package messenger

import co.quateto.gap.R

/**
 * Layouts of the message input and attachment items.
 */
object IntRes {
    val b = R.layout.b
    val c = R.layout.c
    val f = R.layout.f
    val message_input_button = R.layout.message_input_button
    val message_input_view = R.layout.message_input_view
    val item_comment_count = R.layout.item_comment_count
    /**
     * Some members are named apart from their files, such as this one for item_unread_placeholder
     * and messageItemLayout for item_external_message.
     */
    val placeholderLayout = R.layout.item_unread_placeholder
    val textMessageLayout = R.layout.item_text_message
    val g = R.layout.g
    val l = R.layout.l
    val x = R.layout.x
    val item_message_text = R.layout.item_message_text
    val item_message_reply = R.layout.item_message_reply
    val itemLinkPreview = R.layout.item_link_preview
    val item_message = R.layout.item_message
    val messageUserHeaderLayout = R.layout.item_message_user_header
    val item_file_attachment = R.layout.item_file_attachment
    val messageItemLayout = R.layout.item_external_message
    /**
     * IdRes has a member with this name that holds a view id, while this one is a layout id, so
     * mixing the two matches the wrong resource.
     */
    val messageEventItem = R.layout.item_message_event
    val itemMessageImageAttach = R.layout.item_message_image_attach
    val reactionUsersSheet = R.layout.sheet_reaction_users
    val reactionUserItem = R.layout.item_reaction_user
    val item_compact_message = R.layout.item_compact_message
}
