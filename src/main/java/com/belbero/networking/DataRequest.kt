package com.belbero.networking

import androidx.lifecycle.LiveData
import kotlinx.coroutines.flow.Flow

fun <T> requestFlow(request: RequestBlock<T>, block: DataRequestBuilder<T>.() -> Unit): Flow<LoadResult<T>> =
    DataRequestBuilder(request).apply(block).asFlow()

/**
 * The block defaults to empty, so callers may pass only the request.
 */
fun <T> requestLiveData(
    request: RequestBlock<T>,
    block: DataRequestBuilder<T>.() -> Unit = {}
): LiveData<LoadResult<T>> = DataRequestBuilder(request).apply(block).asLiveData()

fun <T> DataRequestBuilder<T>.applyRetryPolicy() {
    // Codes 400 through 499 get -1; every other code, including 500, gets 500.
    setRetryDelay { result, _ -> if (result.code in 400..<500) -1L else 500L }
}

suspend fun <T> requestResult(
    request: RequestBlock<T>,
    block: DataRequestBuilder<T>.() -> Unit = {},
): LoadResult<T> = DataRequestBuilder(request).apply(block).asResult()
