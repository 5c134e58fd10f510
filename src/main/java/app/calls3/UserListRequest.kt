/*
 * Holds the requested user ids and a deferred list of users that toDeferred exposes; userIds must
 * be assigned before it is read.
 */
package app.calls3

import app.bridge.ResultingBridge
import com.belbero.model.user.User
import kotlinx.coroutines.CompletableDeferred

internal class UserListRequest : ResultingBridge<List<User>> {
    lateinit var userIds: List<Long>
    private val users = CompletableDeferred<List<User>>()
    override fun toDeferred() = users
}
