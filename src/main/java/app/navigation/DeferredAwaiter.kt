/*
 * Extension helpers that suspend until a DeferredProvider's deferred completes and return its
 * possibly null value.
 */
package app.navigation

@Suppress("NOTHING_TO_INLINE")
object DeferredAwaiter {
    suspend inline fun <T : Any> DeferredProvider<T>.awaitValue(): T? = await()

    suspend fun <T : Any> DeferredProvider<T>.await(): T? = deferred.await()
}
