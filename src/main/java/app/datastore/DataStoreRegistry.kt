/*
 * Caches one store per string key, built on first request by a caller-supplied factory that gets a
 * shared Context, IO scope and Json. The SupervisorJob keeps one failing coroutine in that scope
 * from cancelling the others. clear resets every AppDataStore in the cache concurrently and
 * reports whether all resets finished.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import serialization.JsonConfig

class DataStoreRegistry : KoinComponent {

    private val context: Context by inject()

    private val scope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val json = JsonConfig.createJson()

    private val stores = mutableMapOf<String, DataStore<*>>()

    /**
     * The factory runs only on the first call for a key; later calls return the cached store,
     * unchecked, as S, so callers must ask for the same type that was stored under that key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <S : DataStore<T>, T> getOrCreateStore(
        key: String,
        block: (
            context: Context,
            scope: CoroutineScope,
            json: Json
        ) -> S
    ): S =
        stores.getOrPut(key) {
            block(
                context,
                scope,
                json
            )
        } as S

    suspend fun clear(): Boolean =
        withContext(Dispatchers.IO) {
            // coroutineScope rethrows the first failing reset, and runCatching turns that into
            // false; stores that are not AppDataStore (PrimaveraDataStore is its alias) are
            // skipped.
            runCatching { coroutineScope {
                val jobs = stores.values.mapNotNull { store ->
                    when (store) {
                        is PrimaveraDataStore<*> ->
                            launch {
                                store.reset()
                            }

                        else -> null
                    }
                }

                jobs.joinAll()
                true
            } }.getOrDefault(false)
        }
}
