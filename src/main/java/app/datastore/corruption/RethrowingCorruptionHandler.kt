package app.datastore.corruption

import androidx.datastore.core.CorruptionException

class RethrowingCorruptionHandler<T>: f0.a_2<T> {
    override suspend fun a(exception: CorruptionException): T {
        // Passes the CorruptionException on to the caller unchanged.
        throw exception
    }
}
