package resources

import co.quateto.gap.R

/**
 * Titles of the chat destination kinds.
 */
object TitleIds {
    val client = R.string.client
    val deal = R.string.deal
    val discussion = R.string.discussion
}
