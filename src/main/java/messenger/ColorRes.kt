package messenger

import co.quateto.gap.R

/**
 * Colours of the message rows: `e` marks a thread with unread messages, `f` is the plain label
 * text.
 */
object ColorRes {
    val e = R.color.reaction_active
    val f = R.color.reaction_text
    val iconTint = R.color.message_icon_tint
}
