package app.di9

import co.quateto.gap.R

/** Layout of the important-messages screen. */
object ScreenLayouts {
    val important: Int = R.layout.screen_important
}

/** Views of the important-messages screen. */
object ViewIds {
    val toolbar: Int = R.id.toolbar
    val recycler: Int = R.id.list
    val empty: Int = R.id.empty_view
    val progress: Int = R.id.important_progress
    val refresh: Int = R.id.important_refresh
}

/** Texts of the important-messages screen. */
object Strings {
    val title: Int = R.string.important_title
    val removeFailed: Int = R.string.important_remove_failed
    val removedMessage: Int = R.string.important_removed
    val undoAction: Int = R.string.important_undo
    val dialogTitle: Int = R.string.important_dialog_title
}

/** Styles of the important-messages screen. */
object Styles {
    val dialog: Int = R.style.ImportantDialog
}

/** The actions of a row's dialog, in the order the screen handles them: open, remove. */
object DialogItems {
    val items: Int = R.array.important_dialog_items
}
