package com.belbero.networking

sealed class LoadResult<T> {

    /**
     * The data this result carries, if any: the payload of a Success, or the data that a Loading
     * or a Failure keeps.
     */
    abstract val data: T?

    /**
     * Keeps the subtype and its other fields, replacing only data, so a Success keeps its code and
     * message.
     */
    fun withData(data: T) = when (this) {
        is Success<T> -> copy(payload = data)
        is Failure<T> -> copy(data = data)
        is Loading<T> -> copy(data = data)
    }

    val dataOrNull: T?
        get() = data

    data class Loading<T>(
        override val data: T? = null
    ) : LoadResult<T>()

    data class Success<T>(
        val payload: T,
        val code: Int = 200,
        val message: String? = null,
    ) : LoadResult<T>() {
        override val data: T
            get() = payload
    }

    data class Failure<T>(
        val error: Throwable,
        override val data: T? = null,
        val apiErrors: ApiErrors = ApiErrors(emptyList()),
        val code: Int = 0,
        val message: String? = null
    ) : LoadResult<T>()
}
