/*
 * Backs LongKeyCache with a cache2k cache keyed by Long: reads and writes go straight to the
 * cache, while the observe methods read from an EntryListener that republishes the whole cache map
 * on each entry event.
 */
package app.cache.cache2k

import cache.LongKeyCache
import kotlin.reflect.KClass
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.cache2k.Cache2kBuilder

class Cache2kAdapter<V : Any>(
    clazz: KClass<V>,
    expiryDuration: Long,
    expiry: Long,
) : LongKeyCache<V> {

    private val listener = EntryListener<V>()

    /**
     * Expiry is counted in seconds after write, and the expiry argument sets the maximum entry
     * count.
     */
    private val cache = Cache2kBuilder.of(Long::class.java, clazz.java).apply {
        // -1 means entries never expire
        if (expiryDuration == -1L) {
            eternal(true)
        } else {
            expireAfterWrite(expiryDuration, TimeUnit.SECONDS)
        }
    }.entryCapacity(expiry).addListener(this.listener).build()

    override fun remove(key: Long) {
        cache.remove(key)
    }

    override fun observeAll(keys: List<Long>) =
        listener.state.map { map -> map.filter { it.key in keys } }.distinctUntilChanged()

    override fun snapshot() = cache.asMap()

    override fun getAll(keys: List<Long>) = cache.getAll(keys)

    override fun put(key: Long, value: V) {
        cache.put(key, value)
    }

    /**
     * distinctUntilChanged drops emissions whose value for this key equals the last one, so
     * changes to other keys stay silent.
     */
    override fun observe(key: Long) = listener.state.map { it[key] }.distinctUntilChanged()

    override fun observeAllEntries() = listener.state.distinctUntilChanged()

    override fun get(key: Long) = cache.get(key)

    override fun putAll(values: Map<Long, V>) = cache.putAll(values)
}
