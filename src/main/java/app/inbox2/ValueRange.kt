/*
 * Ties a string value to a start and end integer pair.
 */
package app.inbox2

class ValueRange(
    @JvmField val start: Int,
    @JvmField val end: Int,
    @JvmField val value: String,
)
