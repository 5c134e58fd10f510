package com.belbero.networking

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Контракт операции загрузки сетевых данных, разделяющей ход процесса между
 * клиентами.
 *
 * [DataPoint] гарантирует, что *одновременно исполняется только один* запрос для
 * данного [P], чтобы убежденность, что инициирование нескольких представленных
 * запросов на один и тот же фрагмент данных из разных точек приложения все
 * используют один запрос и ожидают его результата.
 *
 * @param P тип параметра точки данных.
 * @param R тип данных точки данных.
 */
abstract class DataPoint<P, R>(
    protected val client: HttpClient,
) {
    /**
     * SupervisorJob keeps one failed operation from cancelling the other operations in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    data class Operation<P, R>(
        val parameter: P,
        val consumed: Boolean,
        val evictAfter: Long,
        val result: Deferred<LoadResult<R>>,
    )

    val mutex = Mutex()

    /**
     * This map is read and changed under mutex by the code in this class.
     */
    val operations = mutableMapOf<UUID, Operation<P, R>>()

    // region Параметры
    /**
     * Сколько [DataPoint] должен хранить результат после вызова потребителем.
     *
     * @param parameter Параметр данных.
     * @return Время хранения в милисекундах.
     */
    protected open fun getEvictAfter(parameter: P): Long = 5_000L

    /**
     * Время ожидания между попытками повторного запроса.
     *
     * @return Время ожидания после неудачи операции (-1 для отсутствия повтора).
     */
    protected open fun getRetryDelay(error: LoadResult.Failure<R>, attempt: Int): Long = -1L

    /**
     * Время ожидания между запросом и потреблением данных. Увеличение этого времени
     * позволит собрать все параметры запросов по [DataPoint] перед их исполнением.
     *
     * @return Время ожидания перед началом исполнения запросов по этой [DataPoint].
     */
    protected open fun getConsumeDelay(): Long = 50L
    // endregion

    // region Методы расширения
    /**
     * Преобразование результатов загрузки для конечного потребителя данных.
     *
     * @param parameter Параметр данных.
     * @param result Результаты запроса.
     */
    protected open fun mapResult(parameter: P, result: R): R = result

    protected open suspend fun onSuccess(success: LoadResult.Success<R>) { }

    protected open suspend fun passthroughSuccess(success: LoadResult.Success<R>): LoadResult<R> {
        return success
    }

    protected open suspend fun onError(success: LoadResult.Failure<R>) { }

    protected open suspend fun passthroughError(
        failure: LoadResult.Failure<R>
    ): LoadResult<R> {
        return failure
    }
    // endregion

    // region Менеджмент операций
    /**
     * Отмечает операцию как потреблённую и возвращает её параметр для загрузки [fetch].
     */
    open suspend fun consume(uuid: UUID, parameter: P): P {
        // The delay runs before the lock, so requests made in the next getConsumeDelay
        // milliseconds (50 by default) can join this operation before fetch starts.
        delay(getConsumeDelay())

        return mutex.withLock {
            val operation = operations[uuid]
                ?: error("Operation $uuid disappear")

            // Operation is immutable, so the entry is replaced with a copy.
            operations[uuid] = operation.copy(
                consumed = true,
            )

            operation.parameter
        }
    }

    /**
     * Загрузка требуемых данных для дальнейшего приведения.
     *
     * @param parameter Параметр, описывающий данные.
     */
    protected abstract suspend fun fetch(parameter: P): R

    /**
     * Ищет операцию для параметра среди текущих операций.
     */
    open fun findOperation(parameter: P): Operation<P, R>? {
        // This is a linear scan that relies on equals of P. asResult calls it while holding the
        // mutex.
        return operations.values
            .firstOrNull { it.parameter == parameter }
    }

    /**
     * Возвращает результат операции для параметра, создавая операцию при её отсутствии.
     *
     * @param parameter Параметр, описывающий данные.
     */
    suspend fun asResult(parameter: P): LoadResult<R> {
        val operation: Operation<P, R>

        // Lookup and creation happen under one lock, so concurrent callers with an equal parameter
        // share a single operation. process takes the same mutex from its own coroutine, so
        // holding the lock here does not block it.
        mutex.withLock {
            operation = findOperation(parameter)
                ?: createOperation(parameter)
        }

        // All callers share the raw result, and mapResult is applied separately for each caller. A
        // blank message becomes null.
        return when (val result = operation.result.await()) {
            is LoadResult.Success -> LoadResult.Success(
                payload = mapResult(parameter, result.payload),
                code = result.code,
                message = result.message.takeIf { !it.isNullOrBlank() }
            )

            is LoadResult.Failure -> LoadResult.Failure(
                error = result.error,
                data = result.data?.let { mapResult(parameter, it) },
                apiErrors = result.apiErrors,
                code = result.code,
                message = result.message.takeIf { !it.isNullOrBlank() }
            )

            is LoadResult.Loading -> LoadResult.Loading(
                data = result.data?.let { mapResult(parameter, it) }
            )
        }
    }

    private fun delayedEvict(
        uuid: UUID,
        operation: Operation<P, R>,
    ) {
        scope.launch {
            // The eviction timer starts only after the result completes, including every retry, so
            // an entry stays findable while it is in flight. For the next evictAfter milliseconds
            // (5000 by default), later callers reuse the finished result instead of fetching
            // again.
            operation.result.join()

            delay(operation.evictAfter)

            mutex.withLock {
                operations.remove(uuid)
            }
        }
    }

    private suspend fun createOperation(parameter: P): Operation<P, R> {
        val operationUuid = UUID.randomUUID()

        val operation = Operation(
            parameter = parameter,
            consumed = false,
            evictAfter = getEvictAfter(parameter),
            result = scope.async { process(operationUuid, parameter) }
        )

        // This runs under the lock that asResult holds.
        operations[operationUuid] = operation

        this.delayedEvict(operationUuid, operation)

        return operation
    }
    // endregion

    // region Процесс
    private suspend fun process(
        operationUuid: UUID,
        parameter: P,
        attempt: Int = 0,
    ): LoadResult<R> {
        val result = runCatching {
            LoadResult.Success(
                payload = fetch(consume(operationUuid, parameter)),
            )
        }

        val resultData: LoadResult<R> = if (result.isSuccess) {
            result.getOrThrow()
        } else {
            // This branch runs only on failure, so the exception is never null.
            result.exceptionOrNull()
                ?.let {
                    // This exception leaves process, so the shared Deferred fails and every caller
                    // awaiting it gets this exception.
                    if (it is LoadNotImplementedException) {
                        throw it
                    } else if (it is ResponseException) {
                        val responseCode = it.response.status.value
                        val responseMessage = it.response.status.description

                        LoadResult.Failure(
                            error = it,
                            apiErrors = runCatching {
                                // If the error body cannot be read, it falls back to an empty
                                // ApiErrors.
                                it.response.body<ApiErrors>()
                            }.getOrDefault(ApiErrors(emptyList())),
                            code = responseCode,
                            message = responseMessage
                        )
                    } else {
                        LoadResult.Failure(
                            error = it,
                        )
                    }
                }!!
        }

        // Повтор при ошибке, если задержка повтора положительна
        if (resultData is LoadResult.Failure) return getRetryDelay(resultData, attempt)
            .takeIf { delay -> delay > 0 }
            ?.let { delay ->
                delay(delay)

                // Each retry calls consume again, waiting the consume delay again. The hooks in
                // interceptResult run only on the result of the last attempt.
                process(
                    operationUuid = operationUuid,
                    parameter = parameter,
                    attempt = attempt + 1,
                )
            }
            ?: interceptResult(resultData)

        return interceptResult(resultData)
    }

    private suspend fun interceptResult(
        result: LoadResult<R>
    ): LoadResult<R> {
        // Exceptions from the hooks become a Failure that keeps the original data, so they do not
        // fail the shared Deferred.
        try {
            if (result is LoadResult.Success) {
                onSuccess(result)

                return passthroughSuccess(result)
            } else if (result is LoadResult.Failure) {
                onError(result)

                return passthroughError(result)
            }

            return result
        } catch (e: Exception) {
            return LoadResult.Failure(
                error = e,
                data = result.data
            )
        }
    }
    // endregion
}
