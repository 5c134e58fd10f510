package app.di7

import co.quateto.gap.R

/**
 * Layouts of the leads pages' screens.
 */
object ScreenLayouts {
    val callsFilterScreen = R.layout.screen_calls_filter
}
