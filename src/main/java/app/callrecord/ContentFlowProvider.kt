/*
 * Wraps a flow of strings as a bridge request; toDeferred returns the one deferred made per
 * instance, so every call shares it.
 */
package app.callrecord

import app.bridge.ResultingBridge
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow

class ContentFlowProvider(val content: Flow<String>) : ResultingBridge<Flow<String>> {
    private val deferred = CompletableDeferred<Flow<String>>()
    override fun toDeferred(): CompletableDeferred<Flow<String>> = deferred
}
