/*
 * Holds the requested user ids and a deferred Flow of user lists that toDeferred exposes for
 * awaiting.
 */
package app.calls3

import app.bridge.ResultingBridge
import com.belbero.model.user.User
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow

internal class UserFlowRequest : ResultingBridge<Flow<List<User>>> {
    /**
     * Must be assigned before it is read, or access throws.
     */
    lateinit var userIds: List<Long>
    private val users = CompletableDeferred<Flow<List<User>>>()
    override fun toDeferred() = users
}
