package app.attachment.field

/**
 * A holder whose input can give up focus, hiding the keyboard it opened.
 */
interface FocusClearable {
    fun clearFocus()
}
