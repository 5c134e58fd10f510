package app.query

import app.bridge.ResultingBridge
import kotlinx.coroutines.CompletableDeferred

/**
 * Asks the handler of the inbox contact feature for the chat id of the inbox contact [entityId].
 */
class InboxContactChatQuery(
    @JvmField val entityId: Long,
) : ResultingBridge<Long> {
    /**
     * Completing this deferred a second time has no effect.
     */
    private val result = CompletableDeferred<Long>()
    override fun toDeferred() = result
}
