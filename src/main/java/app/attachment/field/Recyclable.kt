package app.attachment.field

/**
 * A form field's holder that acts once the form's first row is attached, e.g. to focus its input
 * and bring up the keyboard.
 */
interface Recyclable {
    fun recycle()
}
