package app.datastore.corruption

import androidx.datastore.core.CorruptionException

class NoOpCorruptionHandler<T>: f0.a_2<T> {
    override suspend fun a(exception: CorruptionException): T {
        // The cast is unchecked, so null reaches the caller even when T is non-null.
        @Suppress("UNCHECKED_CAST")
        return null as T
    }
}
