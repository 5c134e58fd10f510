package app.flows

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Suspends until this flow emits a non-null value and returns it; a flow whose current value is
 * already non-null returns at once.
 */
suspend fun <T : Any> Flow<T?>.awaitNotNull(): T = filterNotNull().first()
