/*
 * Turns a configuration block into a DataPoint. buildDataPoint runs the block on a fresh
 * DataPointBuilder, then build copies the builder's lambdas and wraps them in an anonymous
 * DataPoint. That DataPoint's overrides forward fetching, retry delays, result merging,
 * interceptors and callbacks to those lambdas. A loader left unset throws
 * LoadNotImplementedException when fetch runs.
 */
package com.belbero.networking

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import io.ktor.client.HttpClient

fun <P, R> buildRequest(
    client: HttpClient,
    block: DataPointBuilder<P, R>.() -> Unit
): DataPoint<P, R> = buildDataPoint(client, block)

fun <P, R> buildDataPoint(
    client: HttpClient,
    block: DataPointBuilder<P, R>.() -> Unit
): DataPoint<P, R> {
    // apply runs the block with the builder as receiver, so the block can assign loader,
    // retryDelay and the other public setters before build reads them.
    return DataPointBuilder<P, R>(client)
        .apply(block)
        .build()
}

// Client errors (4xx) get -1, everything else is retried after 500 ms.
fun <P, R> DataPointBuilder<P, R>.useClientErrorDelay() {
    retryDelay = { result, _ ->
        if (result.code in 400..499) {
            -1
        } else {
            500
        }
    }
}

class DataPointBuilder<P, R>(val client: HttpClient) {
    /**
     * The cast is unchecked because P and R are erased; the default ignores its arguments and
     * throws, so it works for any P and R.
     */
    @Suppress("UNCHECKED_CAST")
    var loader: suspend (P, HttpClient) -> R = alwaysFailLoad as suspend (P, HttpClient) -> R
    var cacheEnabled = false
        private set
    var flowLoader: (P) -> Flow<R> = { emptyFlow() }
        private set
    var onSuccess: suspend (LoadResult.Success<R>) -> Unit = {}
    var onError: suspend (LoadResult.Failure<R>) -> Unit = {}
        private set
    /**
     * By default every failure gets a delay of 0, whatever the attempt number.
     */
    var retryDelay: (LoadResult.Failure<R>, Int) -> Long = { _, _ -> 0 }
    var merger: (P, R) -> R = { _, r -> r }
    var interceptSuccess: suspend (LoadResult.Success<R>) -> LoadResult<R> = { it }
        private set
    var interceptError: suspend (LoadResult.Failure<R>) -> LoadResult<R> = { it }
        private set
    var delayMillis = 50L
        private set

    fun build(): DataPoint<P, R> {
        // Each property is copied into a local so the returned DataPoint keeps the values set at
        // build time; changing the builder afterwards does not alter it.
        val loaderFn = loader
        val onSuccessFn = onSuccess
        val onErrorFn = onError
        val retryDelayFn = retryDelay
        val mergerFn = merger
        val interceptSuccessFn = interceptSuccess
        val interceptErrorFn = interceptError
        val delayMillis = delayMillis
        val client = client

        return object : DataPoint<P, R>(client) {

            override suspend fun fetch(input: P) = loaderFn(input, client)

            /**
             * delayMillis has a private setter, so code outside this class cannot change it and it
             * stays 50.
             */
            override fun getConsumeDelay(): Long = delayMillis

            override fun mapResult(p: P, r: R) = mergerFn(p, r)

            override suspend fun passthroughError(error: LoadResult.Failure<R>) =
                interceptErrorFn(error)

            override suspend fun passthroughSuccess(result: LoadResult.Success<R>) =
                interceptSuccessFn(result)

            override suspend fun onError(error: LoadResult.Failure<R>) {
                return onErrorFn(error)
            }

            override suspend fun onSuccess(result: LoadResult.Success<R>) {
                return onSuccessFn(result)
            }

            override fun getRetryDelay(error: LoadResult.Failure<R>, attempt: Int) =
                retryDelayFn(error, attempt)
        }
    }
}

/**
 * Thrown by the default loader of a [DataPointBuilder] whose loader was never set.
 */
class LoadNotImplementedException : IllegalStateException("No loader is set for this DataPoint")

// Default loader; fails until a real loader is set.
val alwaysFailLoad: suspend (Nothing?, HttpClient) -> Nothing =
    { _: Nothing?, _: HttpClient -> throw LoadNotImplementedException() }
