/*
 * Pairs a call id with a deferred Call that toDeferred exposes so callers can await the result.
 */
package app.calls3

import app.bridge.ResultingBridge
import com.belbero.model.call.Call
import kotlinx.coroutines.CompletableDeferred

internal class CallRequest(
    @JvmField val callId: Long,
) : ResultingBridge<Call> {
    private val result = CompletableDeferred<Call>()
    override fun toDeferred() = result
}
