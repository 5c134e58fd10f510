package app.selection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import app.events.Event
import app.events.EventBus

/**
 * Marks the events that screens announce through [UserSelectionRequest.post].
 */
typealias SelectionEvent = app.events.Event

/**
 * Hands a selection screen's result back to the screen that opened it. Results travel under a tag;
 * the awaiting side and the sending side must use the same tag, and the value type must match.
 */
object UserSelectionRequest {

    private val results = MutableSharedFlow<Pair<String, Any?>>(extraBufferCapacity = 16)

    /**
     * Suspends until a result is set under [tag], and returns it.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> awaitResult(tag: String): T =
        results.first { it.first == tag }.second as T

    /**
     * Sends [value] under [tag]. Returns false when nobody awaits a result, so the value was not
     * delivered.
     */
    fun setResult(tag: String, value: Any?): Boolean =
        results.subscriptionCount.value > 0 && results.tryEmit(tag to value)

    private val eventFlow = MutableSharedFlow<Any>(extraBufferCapacity = 64)

    /**
     * Every event posted from now on (tags changed, users assigned, fields edited ...), including
     * those of the app's [EventBus].
     */
    fun events(): Flow<Any> = merge(EventBus.events, eventFlow)

    /**
     * Announces [result] to everyone collecting [events]; an [Event] goes through the app's
     * [EventBus], so its collectors see it too. Dropped when nobody listens.
     */
    fun post(result: Any) {
        if (result is Event) EventBus.post(result) else eventFlow.tryEmit(result)
    }
}
