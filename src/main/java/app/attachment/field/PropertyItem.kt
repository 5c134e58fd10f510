/*
 * Form field state bound to the property it edits.
 */
package app.attachment.field

import com.belbero.model.properties.Property

interface PropertyItem<T> : TextFieldState<T> {
    val property: Property
}
