package appres

import co.quateto.gap.R

/**
 * Colours the date and time pickers are recoloured with.
 */
object Palette {
    val background: Int get() = R.color.picker_background
    val tint: Int get() = R.color.picker_tint
}
