package app.baggage

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import storage.BaggageStorage

/**
 * The default captures the storage contents at construction, so the coroutine carries the baggage
 * current where it was created.
 */
internal class Baggage(
    private val values: Map<String, String>? = BaggageStorage.get()
) : AbstractCoroutineContextElement(Key), ThreadContextElement<Map<String, String>?> {
    /**
     * Returns the thread's prior value so restoreThreadContext can put it back afterwards.
     */
    override fun updateThreadContext(context: CoroutineContext): Map<String, String>? {
        val old = BaggageStorage.get()
        values.applyMap()
        return old
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Map<String, String>?) {
        oldState.applyMap()
    }

    /**
     * null clears the storage rather than storing an empty map.
     */
    private fun Map<String, String>?.applyMap() {
        if (this == null) {
            BaggageStorage.remove()
        } else {
            BaggageStorage.set(this)
        }
    }

    companion object Key : CoroutineContext.Key<Baggage>
}
