package theme

import co.quateto.gap.R

/**
 * Colours of the list screens.
 */
object ThemeColors {
    val divider = R.color.divider
}
