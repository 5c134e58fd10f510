package app.selection

import kotlinx.coroutines.flow.Flow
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

    private val posted = MutableSharedFlow<Any>(extraBufferCapacity = 16)

    /**
     * Every event [post]ed after collection starts (assignments, tag and field changes), for all
     * screens that follow them.
     */
    fun events(): Flow<Any> = posted

    /** Tells every screen following [events] about [result]; false when it could not be queued. */
    fun post(result: Any): Boolean = posted.tryEmit(result)
}
