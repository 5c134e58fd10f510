package app.selection

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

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

    /**
     * Posts [event] to the app's event bus ([app.events.EventBus]) for the screens that collect
     * [events].
     */
    fun post(event: app.events.Event): Boolean = app.events.EventBus.post(event)

    /** The events posted through [post] from now on. */
    fun events(): kotlinx.coroutines.flow.Flow<app.events.Event> = app.events.EventBus.events
}
