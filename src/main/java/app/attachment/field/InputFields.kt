package app.attachment.field

/**
 * A form field that sends what the user enters: the same thing as [TextFieldState].
 */
typealias InputFieldItem<T> = TextFieldState<T>

/**
 * A field typed on the keyboard, whose IME action depends on being the last one: the same thing
 * as [VisibilityProvider].
 */
typealias KeyboardFieldItem = VisibilityProvider

/**
 * The action slot of a contact field: the same thing as [SlotKind].
 */
typealias FieldAccessory = SlotKind
