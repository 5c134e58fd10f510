package com.belbero.networking

/**
 * Maps the data of a result and keeps its kind, code and error: a Success maps its payload, a
 * Failure or Loading maps the data it keeps, if any. A blank message becomes null.
 */
inline fun <T, R> LoadResult<T>.map(transform: (T) -> R): LoadResult<R> = when (this) {
    is LoadResult.Success -> LoadResult.Success(
        transform(payload),
        code,
        message?.takeIf { it.isNotBlank() }
    )
    is LoadResult.Failure -> LoadResult.Failure(
        error,
        data?.let(transform),
        apiErrors,
        code,
        message?.takeIf { it.isNotBlank() }
    )
    is LoadResult.Loading -> LoadResult.Loading(data?.let(transform))
}
