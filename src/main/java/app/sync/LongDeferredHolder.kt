/*
 * Holds a Long value and one CompletableDeferred of Long per instance, which ResultingBridge
 * callers receive through toDeferred.
 */
package app.sync

import app.bridge.ResultingBridge
import kotlinx.coroutines.CompletableDeferred

class LongDeferredHolder(val value: Long) : ResultingBridge<Long> {
    private val deferred = CompletableDeferred<Long>()

    override fun toDeferred(): CompletableDeferred<Long> {
        return deferred
    }
}
