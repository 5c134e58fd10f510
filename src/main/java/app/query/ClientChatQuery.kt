package app.query

import app.bridge.ResultingBridge
import kotlinx.coroutines.CompletableDeferred

/**
 * Asks the handler of the client feature for the chat id of the client [entityId].
 */
class ClientChatQuery(
    @JvmField val entityId: Long,
) : ResultingBridge<Long> {
    /**
     * Completing this deferred a second time has no effect.
     */
    private val result = CompletableDeferred<Long>()
    override fun toDeferred() = result
}
