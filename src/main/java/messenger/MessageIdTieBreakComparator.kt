/*
 * Orders elements with a wrapped comparator and breaks ties by message id, so elements equal to
 * the wrapped comparator still get a fixed order.
 */
package messenger

import com.belbero.model.message.Message

internal class MessageIdTieBreakComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        val result = comparator.compare(o1, o2)
        if (result == 0) {
            // Reached only on a tie; both elements must be Message instances here, or the cast
            // throws.
            return compareValues((o1 as Message).id, (o2 as Message).id)
        }
        return result
    }
}
