/*
 * Tracks which other users are typing and exposes their display names as a flow. Socket typing
 * events are written into a StateFlow map of user id to event name, and a delayed main-thread
 * message removes each entry three seconds after that user's latest event. getFlow clears the map
 * and wraps it in TypingFlow, whose collector resolves every id to a cached User or a placeholder
 * and emits the resulting names. All map writes use compare-and-set retry loops.
 */
package co.quateto.core.misc

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import co.quateto.core.model.TypingEvent
import com.belbero.model.user.User
import app.config.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.route.SocketClient
import app.di2.tokenId
import app.ui.TextUtils
import app.user.UserRepository

class TypingProvider : KoinComponent {
    private val userService: SocketClient by inject()

    private val settingsService: AppSettings by inject()

    private val userRepository: UserRepository by inject()

    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Evaluated on every access rather than stored, so events are compared against the current
     * token id.
     */
    private val currentUserId: Long
        get() = settingsService.settingsService.tokenId()

    /**
     * Holds the name from each user's latest event; the StateFlow skips a new map equal to the
     * previous one.
     */
    private val typingState = MutableStateFlow<Map<Long, String>>(emptyMap())

    // Handler matches message tokens by identity, so every user id keeps one token object
    private val removalTokens = HashMap<Long, Any>()

    class TypingFlow(
        private val upstream: Flow<Map<Long, String>>,
        private val provider: TypingProvider
    ) : Flow<List<String>> {
        override suspend fun collect(collector: FlowCollector<List<String>>) {
            upstream.collect(TypingFlowCollector(collector, provider))
        }

        class TypingFlowCollector(
            private val downstream: FlowCollector<List<String>>,
            private val provider: TypingProvider
        ) : FlowCollector<Map<Long, String>> {
            /**
             * Cached users come first in the repository's order, then placeholders in the map's
             * insertion order. For example, with map {1: "A", 2: "B"} and only user 2 cached, the
             * output is the name for user 2 followed by the name for the placeholder of user 1.
             */
            override suspend fun emit(value: Map<Long, String>) {
                val map = value
                val cachedUsers = provider.userRepository.getCachedUsers(map.keys.toList())
                val missingUsers = LinkedHashMap<Long, String>()
                for (entry in map.entries) {
                    val userId = entry.key
                    var found = false
                    for (user in cachedUsers) {
                        if (user.id == userId) {
                            found = true
                            break
                        }
                    }
                    if (found) {
                        continue
                    }
                    missingUsers[entry.key] = entry.value
                }
                // Users missing from the cache get a placeholder built from the typing event's name
                val placeholders = ArrayList<User>(missingUsers.size)
                for (entry in missingUsers.entries) {
                    placeholders.add(User(entry.key, entry.value))
                }
                val users = cachedUsers + placeholders
                val names = ArrayList<String>(users.size)

                for (user in users) {
                    names.add(provider.resolveDisplayName(user))
                }
                downstream.emit(names)
            }
        }
    }

    init {
        userService.listenOn(scope) { event ->
            if (event is TypingEvent && event.userId != currentUserId) {
                putTypingUser(event.userId, event.userName)
            }
        }
    }

    /**
     * A repeat event for a user already typing cancels its pending removal before posting a new
     * one, so the three-second window restarts on each event.
     */
    private fun putTypingUser(userId: Long, userName: String) {
        val token = removalTokens.getOrPut(userId) { Any() }
        mainHandler.removeCallbacksAndMessages(token)
        // Retries whenever another update replaced the map between the read and compareAndSet.
        while (true) {
            val value = typingState.value
            val updated = value + (userId to userName)
            if (typingState.compareAndSet(value, updated)) {
                break
            }
        }
        // Posted with the user's token so the next event for that user, or getFlow, can cancel it.
        HandlerCompat.postDelayed(mainHandler, {
            while (true) {
                val value = typingState.value
                val removedMap = value - userId
                if (typingState.compareAndSet(value, removedMap)) {
                    break
                }
            }
        }, token, 3000L)
    }

    /**
     * Falls back in order: name, normalized phone when the phone is non-blank and normalization
     * returns non-null, sip, email, nickname, then an empty string.
     */
    private fun resolveDisplayName(user: User): String {
        var name = user.name
        if (name == null) {
            var phone = user.phoneNumber
            if (phone != null) {
                if (phone.isBlank()) {
                    phone = null
                }
            }
            var normalized: String? = null
            if (phone != null) {
                normalized = TextUtils.normalizePhone(phone)
            }
            val phoneName = normalized
            if (phoneName == null) {
                name = user.sip
                if (name == null) {
                    name = user.email
                    if (name == null) {
                        name = user.nickname
                        if (name == null) {
                            name = ""
                        }
                    }
                }
            } else {
                name = phoneName
            }
        }
        return name
    }

    fun getFlow(): Flow<List<String>> {
        // A null token removes every pending removal on this provider's handler, and the map is
        // emptied, so any existing collector also receives an empty list.
        mainHandler.removeCallbacksAndMessages(null)
        typingState.value = emptyMap()
        val state = typingState
        return TypingFlow(state, this)
    }
}
