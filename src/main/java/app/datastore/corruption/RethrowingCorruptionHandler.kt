/*
 * Handles DataStore corruption by rethrowing the same CorruptionException, so the read fails
 * instead of recovering.
 */
package app.datastore.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

class RethrowingCorruptionHandler<T>: CorruptionHandler<T> {
    override suspend fun handleCorruption(exception: CorruptionException): T {
        throw exception
    }
}
