package com.belbero.networking

sealed class LoadResult<T> {

    /**
     * Keeps the subtype and its other fields, replacing only data, so a Success keeps its code and
     * message.
     */
    fun withData(data: T) = when (this) {
        is Success<T> -> copy(data = data)
        is Error<T> -> copy(data = data)
        is Loading<T> -> copy(data = data)
    }

    val dataOrNull: T?
        get() = when (this) {
            is Success<T> -> data
            is Error<T> -> data
            is Loading<T> -> data
        }

    data class Loading<T>(
        val data: T? = null
    ) : LoadResult<T>()

    data class Success<T>(
        val data: T,
        val code: Int = 200,
        val message: String? = null,
    ) : LoadResult<T>()

    data class Error<T>(
        val error: Throwable,
        val data: T? = null,
        val apiErrors: ApiErrors = ApiErrors(emptyList()),
        val code: Int = 0,
        val message: String? = null
    ) : LoadResult<T>()
}
