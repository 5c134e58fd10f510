/*
 * Tracks one user's profile updates and online status. emitUser ignores users with other ids. A
 * replay of one gives late collectors the latest user. Without a provider, online emits a single
 * false.
 */
package app.task

import co.quateto.core.misc.OnlineProvider
import com.belbero.model.user.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf

class UserPresence(val userId: Long, provider: OnlineProvider? = null) {
	private val userEvents = MutableSharedFlow<User>(replay = 1)
	val users: Flow<User> = userEvents
	val online: Flow<Boolean> = provider?.isOnline(userId) ?: flowOf(false)
	suspend fun emitUser(user: User) {
		if (user.id != userId) return
		userEvents.emit(user)
	}
}
