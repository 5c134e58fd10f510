/*
 * Answers DataStore corruption by returning null, unchecked-cast to T, in place of the stored
 * data.
 */
package app.datastore.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

class NoOpCorruptionHandler<T>: CorruptionHandler<T> {
    override suspend fun handleCorruption(exception: CorruptionException): T {
        @Suppress("UNCHECKED_CAST")
        return null as T
    }
}
