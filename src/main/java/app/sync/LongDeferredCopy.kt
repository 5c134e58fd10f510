/*
 * Pairs a Long value with a CompletableDeferred created once per instance, which toDeferred
 * returns on every call.
 */
package app.sync

import app.bridge.ResultingBridge
import kotlinx.coroutines.CompletableDeferred

class LongDeferredCopy(val value: Long) : ResultingBridge<Long> {
    private val deferred = CompletableDeferred<Long>()

    override fun toDeferred(): CompletableDeferred<Long> {
        return deferred
    }
}
