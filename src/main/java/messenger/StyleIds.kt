package messenger

import co.quateto.gap.R

/**
 * Text styles of the chat's event rows.
 */
object StyleIds {
    val eventTitle = R.style.EventTitle
}
