/*
 * Tracks the online and offline presence of user ids as a set of signed ids, where a positive id
 * means online and a negative id means offline, published as a StateFlow. Changes are not written
 * straight to the set: setOnline and presence responses put a signed id and a due time into
 * expiryTimes, and a loop running once a second moves every due entry into the set. Whenever the
 * user cache emits, ids with no known state are sent to the presence endpoint. All access to
 * expiryTimes and every write to the set happen under the same mutex.
 */
package co.quateto.core.misc

import android.os.SystemClock
import cache.LongKeyCache
import com.belbero.model.DataEnvelope
import com.belbero.model.user.User
import com.belbero.networking.suspendRequest
import app.config.AppSettings
import app.coroutines.collectIn
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier
import app.params.addCollectionToRequest
import app.di2.tokenId
import kotlin.math.abs

class OnlineProvider : KoinComponent {
    private val timeProvider: AppSettings by inject()
    private val userRepository: LongKeyCache<User> by inject(TypeQualifier(User::class))
    private val api: HttpClient by inject()

    /**
     * SupervisorJob keeps the once-a-second loop alive if the collector coroutine fails.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val mutex = Mutex()

    // Positive ids are online, negative ids are offline; own id is always online
    private val onlineIds =
        MutableStateFlow<Set<Long>>(setOf(getServerTime()))

    // Signed id -> elapsed realtime at which the state takes effect
    private val expiryTimes =
        LinkedHashMap<Long, Long>()

    init {
        scope.launch {
            while (true) {
                delay(1000)
                mutex.withLock {
                    // Due times use elapsedRealtime, so changes to the wall clock do not move
                    // them.
                    val now = SystemClock.elapsedRealtime()

                    val newValue = onlineIds.value.toMutableSet()
                    val iterator = expiryTimes.entries.iterator()

                    while (iterator.hasNext()) {
                        // Keys are signed, so for a key of -5 this removes 5 and adds -5, and for
                        // a key of 5 it removes -5 and adds 5.
                        val (positiveId, endTime) = iterator.next()
                        if (now >= endTime) {
                            iterator.remove()
                            newValue.remove(-positiveId)
                            newValue.add(positiveId)
                        }
                    }

                    // Put back every tick, so the value from getServerTime() stays in the set even
                    // if it was marked offline.
                    newValue.add(getServerTime())

                    onlineIds.value = newValue
                }
            }
        }

        userRepository.observeAllEntries().collectIn(scope) { usersSet ->
            val onlineIds = this.onlineIds.value.map { abs(it) }.toSet()
            // The value from getServerTime() is added to every request.
            val usersExceptOnline = (usersSet.keys - onlineIds) + (getServerTime())

            if (usersExceptOnline.isNotEmpty()) {
                updateOnlineByIds(usersExceptOnline)
            }
        }
    }

    /**
     * The cast hides the mutable type, so callers can only collect.
     */
    fun getOnlineIds() = onlineIds as Flow<Set<Long>>

    /**
     * Emits false both for ids marked offline, which are stored negated, and for ids that have
     * never been seen.
     */
    fun isOnline(id: Long) = onlineIds.map { id in it }

    /**
     * Calls for the value from getServerTime() are ignored.
     */
    suspend fun setOnline(id: Long, isDefined: Boolean) {
        if (id == getServerTime())
            return

        val newId = if (isDefined) id else -id

        mutex.withLock {
            // Drops any pending opposite state for the same id, so the newest call wins.
            expiryTimes.remove(-newId)

            val now = SystemClock.elapsedRealtime()

            if (isDefined) {
                expiryTimes[newId] = now
            } else {
                // An offline mark waits three minutes, so setOnline(5, false) at 1000 ms stores -5
                // with 181000 and a later online call cancels it. An online mark is due at once
                // and shows up on the next tick, within about a second.
                expiryTimes[newId] = now + 3 * 60_000
            }
        }
    }

    /**
     * Same rules as setOnline, but offline ids from the server take effect after 10 seconds
     * instead of three minutes.
     */
    private suspend fun update(onlineIds: Iterable<Long>, offlineIds: Iterable<Long>) {
        mutex.withLock {
            val now = SystemClock.elapsedRealtime()

            expiryTimes.keys.removeAll(onlineIds.map { -it })
            // Offline ids arrive unsigned, so removing them as they are drops pending online
            // entries.
            expiryTimes.keys.removeAll(offlineIds.toList())

            expiryTimes.putAll(onlineIds.map { it to now })
            expiryTimes.putAll(offlineIds.map { -it to (now + 10 * 1000) })
        }
    }

    /**
     * Asks the presence endpoint about the given ids, passing them as a repeated ids[] query
     * parameter.
     */
    private suspend fun updateOnlineByIds(ids: Collection<Long>) {
        suspendRequest({
            val response = api.get("friends/presence") {
                addCollectionToRequest("ids[]", ids)
            }
            // A non-success status becomes a ResponseException, so onSuccess runs only for a
            // decoded body.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<UserStatus>>>().data
        }) {
            onSuccess { dto ->
                val result = dto.payload.partition { it.status == UserStatus.Status.ONLINE }

                update(result.first.map { it.id }, result.second.map { it.id })
            }
        }
    }

    /**
     * The result both seeds the set and is never handed to setOnline.
     */
    private fun getServerTime() = timeProvider.settingsService.tokenId()

    @Serializable
    private class UserStatus(
        val id: Long,
        val status: Status
    ) {
        @Serializable
        enum class Status {
            /**
             * The serial names map the lowercase JSON values onto these constants.
             */
            @SerialName("online")
            ONLINE,

            @SerialName("offline")
            OFFLINE,
        }
    }

    companion object
}
