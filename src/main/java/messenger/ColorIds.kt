package messenger

import co.quateto.gap.R

/**
 * Colours of the chat's event rows.
 */
object ColorIds {
    val eventTitleHighlighted = R.color.event_title_highlighted
}
