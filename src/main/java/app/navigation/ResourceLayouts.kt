package app.navigation

import co.quateto.gap.R

/**
 * Layouts of the navigation base classes.
 */
object ResourceLayouts {
    /** The activity's single container for the root router. */
    val activityBaseScreen: Int get() = R.layout.activity_base_screen

    /** The frame of a bottom-sheet screen: a dimmed padding view and the sheet itself. */
    val screenBottomSheet: Int get() = R.layout.screen_bottom_sheet
}

/**
 * View ids of the navigation base layouts.
 */
object ResourceIds {
    val container: Int get() = R.id.container
    val bottomSheet: Int get() = R.id.bottom_sheet
    val bottomSheetPadding: Int get() = R.id.bottom_sheet_padding
}
