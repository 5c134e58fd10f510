/*
 * Persists one value of type T in a file in the app's "store" folder through a Jetpack DataStore,
 * and mirrors it into a StateFlow that starts at the default value. Suspending reads go through
 * data or readCurrent. Synchronous reads go through value, which takes the StateFlow snapshot.
 * Every write path (update, updateData with a value, reset) funnels into the overriding
 * updateData, which waits briefly for the StateFlow to catch up.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withTimeoutOrNull

open class AppDataStore<T : Any>(
    context: Context,
    fileName: String,
    serializer: Serializer<T>,
    private val defaultValue: T,
    scope: CoroutineScope,
    sharingStarted: SharingStarted = SharingStarted.Lazily,
) : DataStore<T> {

    protected val delegate: DataStore<T> =
        DataStoreFactory.create(
            serializer = serializer,
            scope = scope,
            produceFile = {
                val directory = context.filesDir.resolve("store")
                directory.resolve(fileName)
                    .apply {
                        // The folder is created before the file, because createNewFile throws when
                        // the parent directory does not exist.
                        if (!directory.exists()) {
                            directory.mkdirs()
                        }

                        if (!exists()) {
                            createNewFile()
                        }
                    }
            }
        )

    /**
     * Until the first disk read arrives, this holds defaultValue; with Lazily, collection starts
     * only on the first subscriber.
     */
    val stateFlow: StateFlow<T> =
        delegate.data.stateIn(
            scope = scope,
            started = sharingStarted,
            initialValue = defaultValue,
        )

    override val data: Flow<T>
        get() = delegate.data

    /**
     * Suspends for the stored contents, whereas value may still be the initial defaultValue.
     */
    suspend fun readCurrent(): T =
        data.first()

    val value: T
        get() = stateFlow.value

    /**
     * Returns once [value] holds what was written (1 s at most), so that a read right after it,
     * such as a request's token, sees it.
     */
    override suspend fun updateData(transform: suspend (t: T) -> T): T =
        delegate.updateData(transform).also { written -> withTimeoutOrNull(1_000) { stateFlow.first { it == written } } }

    /**
     * The name the stores' callers use for updateData.
     */
    suspend fun update(transform: suspend (t: T) -> T): T =
        updateData(transform)

    suspend fun updateData(data: T): T =
        updateData { data }

    suspend fun reset() {
        updateData(defaultValue)
    }
}

/**
 * Earlier names of [AppDataStore].
 */
typealias PrimaveraDataStore<T> = AppDataStore<T>

typealias BaseDataStore<T> = AppDataStore<T>
