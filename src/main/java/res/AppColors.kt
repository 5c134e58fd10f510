package res

import co.quateto.gap.R

/**
 * Colour resources.
 */
object AppColors {
    /**
     * A stage's colour when the server sends none.
     */
    val DEFAULT_STAGE = R.color.default_stage

    /**
     * Background tint of a highlighted list row.
     */
    val highlight = R.color.user_highlight

    /**
     * Colour of the dividers between list rows.
     */
    val dividerColor = R.color.divider
}
