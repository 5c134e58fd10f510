package com.belbero.networking

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import retrofit2.Response

/**
 * A fluent builder for a **data request** whose outcome is delivered as [LoadResult] objects.
 *
 * Converts
 * - the result of the constructor request, optionally combined with the data of
 * [setRequestBlock], [setFlowBlock], or [setLiveDataBlock],
 * into the correct [LoadResult]-based data-flow.
 * - [HttpException] and [ResponseException] failures into [ApiErrors] payloads
 * (when it is not possible to parse the error body, an empty [ApiErrors] object is used)
 *
 * During response processing the builder also:
 * - Retries failed requests using the given [setRetryDelay] block.
 * - Passes the processing [LoadResult] through the provided processing blocks, such as [setOnErrorBlock], [setOnSuccessBlock], etc...
 */
class DataRequestBuilder<T> internal constructor(private val request: suspend () -> T) {

    /** Optional result-driven **Request Block** */
    private var requestBlock: (suspend () -> T)? = null

    /** Optional result-driven **LiveData Block** */
    private var liveDataBlock: (suspend () -> LiveData<T>)? = null

    /** Optional result-driven **Flow Block** */
    private var flowBlock: (suspend () -> Flow<T>)? = null

    /** Optional hook for succeeded serialized API responses */
    private var onSuccessBlock: (suspend (LoadResult.Success<T>) -> Unit)? = null

    /** Optional hook for failed serialized API responses  */
    private var onErrorBlock: (suspend (LoadResult.Failure<T>) -> Unit)? = null

    /** Optional replacement of the [LoadResult.Failure] after passing through the [onErrorBlock]. */
    private var onErrorResultBlock: (suspend (LoadResult.Failure<T>) -> LoadResult<T>)? = null

    /**
     * Modifies the [LoadResult.Success] object after passing through the [onSuccessBlock].
     */
    private var onSuccessResultBlock: (suspend (LoadResult.Success<T>) -> LoadResult<T>)? = null


    private var retryCount = 0

    /** Retry delay block. Return `> -1` to retry, or any negative value to disable. */
    private var retryDelayBlock: (LoadResult.Failure<T>, tries: Int) -> Long = { _, _ -> -1 }

    /** Emits the [liveDataBlock] data as [LoadResult.Loading] while the request runs */
    private var liveDataEnabled = true

    /** Combines the [flowBlock] data with the request result instead of collecting it after the request */
    private var flowEnabled = true

    /**
     * Passes [result] through the success or error hooks.
     *
     * A [Throwable] thrown by a hook is turned into a [LoadResult.Failure]
     * that keeps the data of [result].
     */
    private suspend fun handleResultLifecycleSafely(result: LoadResult<T>): LoadResult<T> {
        return try {
            when (result) {
                is LoadResult.Success -> {
                    onSuccessBlock?.invoke(result)
                    // If [onSuccessBlock] throws, [onSuccessResultBlock] is skipped and the catch
                    // below produces the failure.
                    return onSuccessResultBlock?.invoke(result) ?: result
                }

                is LoadResult.Failure -> {
                    onErrorBlock?.invoke(result)
                    return onErrorResultBlock?.invoke(result) ?: result
                }

                else -> result
            }
        } catch (throwable: Throwable) {
            LoadResult.Failure(throwable, result.data)
        }
    }

    /**
     * Inner entry-point before [LoadResult]-flow processing is initiated.
     */
    private suspend fun processRequest(): LoadResult<T> {

        var result = try {
            val resourceOrResponse = request()
            // A Retrofit [Response] with a non-2xx status does not throw by itself, so it is
            // rethrown to share the [HttpException] mapping below; a successful [Response] is
            // wrapped whole, not unwrapped to its body.
            if (resourceOrResponse is Response<*> && !resourceOrResponse.isSuccessful) {
                throw HttpException(resourceOrResponse)
            } else LoadResult.Success(resourceOrResponse)
        } catch (throwable: Throwable) {
            when (throwable) {
                is CancellationException -> throw throwable
                is HttpException -> {
                    LoadResult.Failure(
                        error = throwable,
                        apiErrors = kotlin.runCatching {
                            // The error body can be read only once. Any parse failure, such as a
                            // missing "errors" array or a missing "key", "message" or "code"
                            // entry, yields an empty [ApiErrors] instead of failing the result.
                            throwable.response()?.errorBody()?.let {
                                gson.fromJson(
                                    it.string(),
                                    ApiErrors::class.java
                                )
                            }
                        }.getOrNull() ?: ApiErrors(emptyList()),
                        code = throwable.code(),
                        message = throwable.message()
                    )
                }

                is ResponseException -> {
                    LoadResult.Failure(
                        error = throwable,
                        apiErrors = kotlin.runCatching { throwable.response.body<ApiErrors>() }.getOrNull() ?: ApiErrors(emptyList()),
                        code = throwable.response.status.value,
                        message = throwable.response.status.description
                    )
                }

                else -> {
                    LoadResult.Failure(
                        error = throwable
                    )
                }
            }
        }

        if (result is LoadResult.Failure) {
            // Pre-increment so the first retry check receives 1, the second 2, and so on; the
            // count lives on the builder, so it keeps growing across recursive attempts.
            val retryDelay = retryDelayBlock(result, ++retryCount)
            // A delay of 0 retries at once; -1 or any lower value stops retrying and the failure
            // goes on to the hooks.
            if (retryDelay > -1) {
                delay(retryDelay)
                // Each retry runs the whole request again through recursion, so the success and
                // error hooks see only the final attempt's result, never the failed ones in
                // between.
                return processRequest()
            }
        }

        retryCount = 0
        return handleResultLifecycleSafely(result)
    }

    private fun mapResult(newValue: T, originalResult: LoadResult<T>) = when (originalResult) {
        is LoadResult.Success -> originalResult.payload.let {
            // A blank message is normalised to null.
            LoadResult.Success(newValue, originalResult.code, originalResult.message?.ifBlank { null })
        }

        is LoadResult.Failure -> LoadResult.Failure(
            originalResult.error,
            if (originalResult.data != null) newValue else null,
            originalResult.apiErrors,
            originalResult.code,
            originalResult.message?.ifBlank { null }
        )

        is LoadResult.Loading -> LoadResult.Loading(if (originalResult.data != null) newValue else null)
    }

    fun asFlow(): Flow<LoadResult<T>> {

        // Captured once, so a later setFlowBlock call does not affect a flow already returned.
        val localFlowBlock = flowBlock

        // This path is on by default when a flow block is set; setFlowBlock(enabled = false) or a
        // missing flow block selects the sequential path below.
        if (flowEnabled && localFlowBlock != null) {

            // The first [LoadResult.Success] is emitted as it is; once [once] is set,
            // every later result is emitted together with the latest flow data.
            var once = false

            val dataFlow = flow {
                val dataFlow = withContext(Dispatchers.Default) { localFlowBlock?.invoke() }
                emitAll(dataFlow ?: emptyFlow())
            }

            val resultFlow = flow {
                emit(LoadResult.Loading())
                val result = withContext(Dispatchers.Default) { processRequest() }
                emit(result)
            }

            // combine emits only after both flows have emitted once, so nothing, not even Loading,
            // appears before the flow block's first item.
            return combine(dataFlow, resultFlow) { data, result ->
                if (result is LoadResult.Success && !once) {
                    once = true
                    result
                } else result.withData(data)
            }
        }

        val dataFlow = flow {
            val initialData = requestBlock?.invoke()
            emit(LoadResult.Loading(initialData))
            val resultFlow = withContext(Dispatchers.Default) { processRequest() }
            emit(resultFlow)
        }

        return flow {
            dataFlow.collect { result ->
                emit(result)
                // After the final result, every flow-block item is re-emitted with that result's
                // state, code and message.
                if (result is LoadResult.Loading || localFlowBlock == null) return@collect
                emitAll(withContext(Dispatchers.Default) { localFlowBlock() }.map { mapResult(it, result) })
            }
        }
    }

    /**
     * Converts data and state requests into a [LiveData] stream of [LoadResult] objects
     */
    fun asLiveData(): LiveData<LoadResult<T>> {

        return liveData(Dispatchers.IO) {

            val localRequestBlock = requestBlock
            val localLiveDataBlock = liveDataBlock

            // A plain Loading is emitted only when neither block is set; with just a LiveData
            // block, the first value comes from its source.
            if (localRequestBlock == null && localLiveDataBlock == null) {
                emit(LoadResult.Loading())
            } else localRequestBlock?.let { emit(LoadResult.Loading(it())) }

            if (localLiveDataBlock != null && liveDataEnabled) {
                // This source keeps feeding Loading values until the emit of the result below
                // removes it.
                emitSource(localLiveDataBlock().map { LoadResult.Loading(it) })
            }

            val result = processRequest()

            emit(result)

            // Without a LiveData block the stream ends with the request result.
            localLiveDataBlock ?: return@liveData

            when (result) {

                is LoadResult.Success -> {
                    // The block is invoked again, so a new [LiveData] is observed; null values
                    // turn into a failure with a [NullPointerException].
                    emitSource(localLiveDataBlock()
                        .map {
                            if (it != null) LoadResult.Success(it) else LoadResult.Failure(
                                NullPointerException()
                            )
                        }
                    )
                }

                is LoadResult.Failure -> {
                    // The request error is kept, and each value from the block becomes its data.
                    emitSource(localLiveDataBlock().map { LoadResult.Failure(result.error, it) })
                }

                else -> Unit
            }

        }
    }

    /**
     * Runs the request with its [Throwable] handling and retry routines and returns the resulting [LoadResult].
     *
     * When a [requestBlock] is set and returns a non-null value, that value is returned
     * as a [LoadResult.Success] without running the request.
     */
    suspend fun asResult(): LoadResult<T> =
        withContext(Dispatchers.IO) {
            // No request, retries or hooks run in this case.
            requestBlock?.invoke()?.let { return@withContext LoadResult.Success(it, 0) }
            processRequest()
        }

    fun setRequestBlock(block: suspend () -> T) {
        this.requestBlock = block
    }

    fun setFlowBlock(enabled: Boolean = true, block: suspend () -> Flow<T>) {
        this.flowEnabled = enabled
        this.flowBlock = block
    }

    fun setLiveDataBlock(enabled: Boolean = true, block: suspend () -> LiveData<T>) {
        this.liveDataEnabled = enabled
        this.liveDataBlock = block
    }

    fun setOnErrorResultBlock(block: suspend (LoadResult.Failure<T>) -> LoadResult<T>) {
        this.onErrorResultBlock = block
    }

    fun setOnErrorBlock(block: suspend (LoadResult.Failure<T>) -> Unit) {
        this.onErrorBlock = block
    }

    fun setOnSuccessBlock(block: suspend (LoadResult.Success<T>) -> Unit) {
        this.onSuccessBlock = block
    }

    /** The builder DSL names of [setOnSuccessBlock], [setOnErrorBlock] and [setFlowBlock]. */
    fun onSuccess(block: suspend (LoadResult.Success<T>) -> Unit) = setOnSuccessBlock(block)

    fun onSuccessBlock(block: suspend (LoadResult.Success<T>) -> Unit) = setOnSuccessBlock(block)

    fun onError(block: suspend (LoadResult.Failure<T>) -> Unit) = setOnErrorBlock(block)

    fun flowBlock(enabled: Boolean = true, block: suspend () -> Flow<T>) = setFlowBlock(enabled, block)

    /**
     * Declares a retry strategy for failed requests.
     *
     * @param block
     * Block execution logic for repeated attempts. It must return a value greater
     * than `-1` (milliseconds) to continue retrying any [LoadResult.Failure]
     * The Failure object passed as first argument reflects the most up-to-date
     * processed output of the request. The second argument contains the number of retry attempts,
     * starting with a `1` value.
     */
    fun setRetryDelay(block: (LoadResult.Failure<T>, Int) -> Long) {
        this.retryDelayBlock = block
    }

    companion object {

        // Parses the [ApiErrors] payload of failed HTTP responses
        private val gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(ApiErrors::class.java, JsonDeserializer { json, _, _ ->

                ApiErrors(
                    json.asJsonObject.get("errors").asJsonArray.map {
                        // "key" maps to field; "payload" is kept as its raw JSON text in details,
                        // and a JSON null in "value" or "payload" becomes null.
                        val data = it.asJsonObject
                        ApiError(
                            field = data["key"].asString,
                            value = data["value"]?.takeIf { d -> !d.isJsonNull }?.asString,
                            message = data["message"].asString,
                            code = data["code"].asString,
                            details = data["payload"]?.takeIf { d -> !d.isJsonNull }?.toString()
                        )
                    }
                )

            }).create()

    }

}
