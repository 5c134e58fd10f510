package app.di5

import app.util.snapshot.SnapshotMap
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.internal.LockFreeLinkedListHead
import kotlinx.coroutines.internal.LockFreeLinkedListNode

class CallbackRegistry {

    private val definitions = SnapshotMap<Definition<*>, LockFreeLinkedListHead>()

    /**
     * Does nothing when no callback was ever registered for the definition.
     */
    fun <T> dispatch(definition: Definition<T>, value: T) {
        definitions[definition]?.let {
            // Every callback runs; the first failure is rethrown with later ones suppressed
            var suppressed: Throwable? = null
            // The list is circular: walking from the head's successor ends when it reaches the
            // head again.
            var node = it.next as LockFreeLinkedListNode
            while (node != it) {
                // Only callback nodes are invoked; any other node in the list is stepped over.
                if (node is CallbackNode) {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        (node.callback as (T) -> Unit)(value)
                    } catch (e: Throwable) {
                        suppressed = suppressed?.also { s -> s.addSuppressed(e) }
                            ?: e
                    }
                }
                node = node.nextNode
            }
            suppressed?.also { throw it }
        }
    }

    private class CallbackNode(val callback: Function1<*, Unit>) : LockFreeLinkedListNode(), DisposableHandle {

        /**
         * Unlinks the node, so later dispatches no longer reach this callback.
         */
        override fun dispose() {
            remove()
        }
    }
}
