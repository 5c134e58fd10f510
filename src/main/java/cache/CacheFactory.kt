/*
 * Creates every LongKeyCache as a Cache2kAdapter sized by maxEntries and expiring after
 * expiryMillis.
 */
package cache

import app.cache.cache2k.Cache2kAdapter
import kotlin.reflect.KClass

object CacheFactory {

    fun <V : Any> create(clazz: KClass<V>, maxEntries: Long, expiryMillis: Long): LongKeyCache<V> {
        return Cache2kAdapter(clazz, maxEntries, expiryMillis)
    }
}
