package app.attachment.field

/**
 * A form field that edits one property: the same thing as [PropertyItem].
 */
typealias ValueField<T> = PropertyItem<T>
