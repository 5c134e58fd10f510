/*
 * Carries SLF4J MDC entries across coroutine thread switches: the map captured when a Baggage is
 * built is installed whenever the coroutine runs on a thread, and that thread's prior map is
 * restored afterwards.
 */
package app.baggage

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import org.slf4j.MDC

internal class Baggage(
    private val values: Map<String, String>? = MDC.getCopyOfContextMap()
) : AbstractCoroutineContextElement(Key), ThreadContextElement<Map<String, String>?> {
    override fun updateThreadContext(context: CoroutineContext): Map<String, String>? {
        val old = MDC.getCopyOfContextMap()
        values.applyMap()
        return old
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Map<String, String>?) {
        oldState.applyMap()
    }

    private fun Map<String, String>?.applyMap() {
        // A null map empties the MDC instead of leaving the thread's own entries behind.
        if (this == null) {
            MDC.clear()
        } else {
            MDC.setContextMap(this)
        }
    }

    companion object Key : CoroutineContext.Key<Baggage>
}
