/*
 * Follows chains of CancellationException to the first cause of another type, returning the
 * receiver if the chain ends or refers to itself.
 */
package app.client

import java.util.concurrent.CancellationException

fun Throwable.rootCause() : Throwable {
    var current = this
    while (current is CancellationException) {
        // A self-referencing cause would loop forever.
        if (current == current.cause) return this
        current = current.cause ?: return this
    }
    return current
}
