/*
 * Turns cache2k entry events into a flow of whole-cache snapshots: each callback reads the cache's
 * map view, applies the event's own key change, and publishes the result as the new state value.
 */
package app.cache.cache2k

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.cache2k.Cache
import org.cache2k.CacheEntry
import org.cache2k.event.CacheEntryCreatedListener
import org.cache2k.event.CacheEntryExpiredListener
import org.cache2k.event.CacheEntryRemovedListener
import org.cache2k.event.CacheEntryUpdatedListener

class EntryListener<T : Any>() :
    CacheEntryCreatedListener<Long, T>,
    CacheEntryUpdatedListener<Long, T>,
    CacheEntryRemovedListener<Long, T>,
    CacheEntryExpiredListener<Long, T> {

    /**
     * Starts empty, so collectors see an empty map until the first event, and equal consecutive
     * maps are not re-emitted.
     */
    private val mutableState = MutableStateFlow<Map<Long, T>>(emptyMap())
    val state: Flow<Map<Long, T>>
        get() = mutableState

    override fun onEntryCreated(cache: Cache<Long, T>, entry: CacheEntry<Long, T>) {
        val map = cache.asMap()
        // The event's key and value are laid over the view, so the snapshot holds the new entry
        // even if the view lacks it.
        synchronized(this) { mutableState.value = map.plus(entry.key to entry.value) }
    }

    override fun onEntryUpdated(
        cache: Cache<Long, T>,
        currentEntry: CacheEntry<Long, T>,
        newEntry: CacheEntry<Long, T>,
    ) {
        val map = cache.asMap()
        synchronized(this) { mutableState.value = map.plus(currentEntry.key to newEntry.value) }
    }

    override fun onEntryRemoved(cache: Cache<Long, T>, entry: CacheEntry<Long, T>) {
        // Subtracting the key keeps the removed entry out of the snapshot.
        synchronized(this) { mutableState.value = cache.asMap().minus(entry.key) }
    }

    override fun onEntryExpired(cache: Cache<Long, T>, entry: CacheEntry<Long, T>) {
        // The emitted map leaves out the expired key.
        synchronized(this) { mutableState.value = cache.asMap().minus(entry.key) }
    }
}
