package messenger

import co.quateto.gap.R

/**
 * Dimensions of the chat's sheets.
 */
object DimenRes {
    val reactionMargin = R.dimen.reaction_margin
}
