package app.util.snapshot

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Map whose reads go to an immutable snapshot held in a volatile field.
 */
class SnapshotMap<K, V> {
    @Volatile
    private var current: Any = mapOf<K, V>()

    @Suppress("UNCHECKED_CAST")
    operator fun get(key: K): V? {
        return (current as Map<K, V>)[key]
    }

    companion object {
        /**
         * The updater finds the field by the name "current", so renaming it fails at runtime when
         * this class loads.
         */
        private val currentUpdater = AtomicReferenceFieldUpdater.newUpdater(
            SnapshotMap::class.java, Any::class.java, "current"
        )
    }
}
