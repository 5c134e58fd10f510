package cache

import kotlinx.coroutines.flow.Flow

/**
 * get and the observations return nullable values, while put and putAll accept only non-null values.
 */
interface LongKeyCache<V> {

    fun get(key: Long): V?
    fun getAll(keys: List<Long>): Map<Long, V>

    fun observe(key: Long): Flow<V?>
    fun observeAll(keys: List<Long>): Flow<Map<Long, V?>>
    fun observeAllEntries(): Flow<Map<Long, V?>>
    fun snapshot(): Map<Long, V>
    fun put(key: Long, value: V)
    fun putAll(map: Map<Long, V>)

    fun remove(key: Long)
}
