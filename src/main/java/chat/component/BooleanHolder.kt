/*
 * Wraps one read-only Boolean; it is not a data class, so instances compare by reference.
 */
package chat.component

class BooleanHolder(
    val value: Boolean
)
