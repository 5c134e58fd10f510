package app.files

import co.quateto.gap.R

/**
 * Layouts of the files screens.
 */
object LayoutIds {
    val filesScreen = R.layout.files_screen
}
