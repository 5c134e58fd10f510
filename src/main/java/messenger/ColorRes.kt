package messenger

import co.quateto.gap.R

/**
 * Colours of the message rows: `e` marks a thread with unread messages, `f` is the plain label
 * text.
 */
object ColorRes {
    val e = R.color.e
    val f = R.color.f
    val iconTint = R.color.message_icon_tint
}
