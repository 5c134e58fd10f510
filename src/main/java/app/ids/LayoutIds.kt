package app.ids

import co.quateto.gap.R

/**
 * Layouts of the calls page.
 */
object LayoutIds {
    val screen_calls = R.layout.screen_calls
}
