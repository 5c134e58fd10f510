package app.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Suspends until the flow holds a value that is not null (at once for a state flow that has one),
 * and returns it.
 */
suspend fun <T : Any> Flow<T?>.await(): T = filterNotNull().first()

/** [await], under the name some callers use. */
suspend fun <T : Any> Flow<T?>.firstNotNull(): T = await()
