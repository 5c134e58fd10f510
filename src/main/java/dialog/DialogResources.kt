package dialog

import co.quateto.gap.R

/**
 * Layouts of the action sheet.
 */
object AppHelper {
    /** The sheet: a title above a vertical container of action buttons. */
    val actionSheetLayout: Int get() = R.layout.dialog_action_sheet

    /** One action: a borderless button with an icon and a title. */
    val actionButtonLayout: Int get() = R.layout.item_action_sheet_button

    /** A Material bottom-sheet theme, which the action buttons need whatever the host's theme. */
    val actionSheetTheme: Int get() = R.style.ActionSheetDialogTheme
}

/**
 * View ids of the action sheet layout.
 */
object ViewIds {
    val titleView: Int get() = R.id.action_sheet_title
    val actionContainer: Int get() = R.id.action_sheet_actions
}
