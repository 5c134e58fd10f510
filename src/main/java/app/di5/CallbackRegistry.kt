/*
 * Delivers a value to every callback registered for an event definition, where each definition
 * maps to a lock-free linked list whose nodes hold callbacks. dispatch walks that list from the
 * head and calls each callback node in turn. A node removes itself from its list when it is
 * disposed.
 */
package app.di5

import app.util.snapshot.SnapshotMap
import io.ktor.events.EventDefinition
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.internal.LockFreeLinkedListHead
import kotlinx.coroutines.internal.LockFreeLinkedListNode

@OptIn(InternalCoroutinesApi::class)
class CallbackRegistry {

    private val definitions = SnapshotMap<EventDefinition<*>, LockFreeLinkedListHead>()

    fun <T> dispatch(definition: EventDefinition<T>, value: T) {
        definitions[definition]?.let {
            // Every callback runs; the first failure is rethrown with later ones suppressed
            var suppressed: Throwable? = null
            // The head acts as a circular sentinel, so the walk starts at its successor and stops
            // on returning to it; an empty list stops at once.
            var node = it.next as LockFreeLinkedListNode
            while (node != it) {
                if (node is CallbackNode) {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        (node.callback as (T) -> Unit)(value)
                    } catch (e: Throwable) {
                        // Keeps the first failure and attaches later ones to it; if the second and
                        // third callbacks throw, the second's exception is rethrown with the
                        // third's suppressed.
                        suppressed = suppressed?.also { s -> s.addSuppressed(e) }
                            ?: e
                    }
                }
                node = node.nextNode
            }
            suppressed?.also { throw it }
        }
    }

    /**
     * Disposing unlinks the node, so later dispatches no longer reach its callback.
     */
    private class CallbackNode(val callback: Function1<*, Unit>) : LockFreeLinkedListNode(), DisposableHandle {

        override fun dispose() {
            remove()
        }
    }
}
