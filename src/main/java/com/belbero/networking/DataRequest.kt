package com.belbero.networking

import androidx.lifecycle.LiveData
import kotlinx.coroutines.flow.Flow

/**
 * The request that a [DataRequestBuilder] runs: returns the loaded data or throws.
 */
typealias RequestBlock<T> = suspend () -> T

fun <T> flowRequest(
    requestBlock: RequestBlock<T>,
    builderBlock: DataRequestBuilder<T>.() -> Unit
): Flow<LoadResult<T>> = DataRequestBuilder(requestBlock).apply(builderBlock).asFlow()

/**
 * The block defaults to empty, so callers may pass only the request.
 */
fun <T> requestLiveData(
    requestBlock: RequestBlock<T>,
    builderBlock: DataRequestBuilder<T>.() -> Unit = {}
): LiveData<LoadResult<T>> = DataRequestBuilder(requestBlock).apply(builderBlock).asLiveData()

/**
 * A lone trailing lambda is the request.
 */
fun <T> requestLiveData(requestBlock: RequestBlock<T>): LiveData<LoadResult<T>> =
    requestLiveData(requestBlock) {}

fun <T> DataRequestBuilder<T>.applyRetryPolicy() {
    // Codes 400 through 499 get -1; every other code, including 500, gets 500.
    setRetryDelay { result, _ -> if (result.code in 400..<500) -1L else 500L }
}

suspend fun <T> suspendRequest(
    requestBlock: RequestBlock<T>,
    builderBlock: DataRequestBuilder<T>.() -> Unit = {},
): LoadResult<T> = DataRequestBuilder(requestBlock).apply(builderBlock).asResult()

/**
 * A lone trailing lambda is the request.
 */
suspend fun <T> suspendRequest(requestBlock: RequestBlock<T>): LoadResult<T> =
    suspendRequest(requestBlock) {}
