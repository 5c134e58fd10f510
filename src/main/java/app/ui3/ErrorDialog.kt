package app.ui3

/**
 * Error dialogs; the generic one is [DefaultDialog.DEFAULT].
 */
object ErrorDialog {

    val GENERIC: DefaultDialog get() = DefaultDialog.DEFAULT
}
