package messenger

import co.quateto.gap.R

/**
 * Theme attributes of the message input.
 */
object LayoutIds {
    val messageEditTextStyle = R.attr.messageEditTextStyle
}
