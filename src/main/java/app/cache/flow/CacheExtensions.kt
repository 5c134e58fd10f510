/*
 * Cache-first helpers for a cache keyed by Long ids. Each one returns cached values wrapped as
 * LoadResult.Success when the cache covers the request, and otherwise falls back to a loader
 * supplied by the caller. The batch variants compare the map from getAll against the requested ids
 * to choose between the two, and getAndLoadMissing merges freshly loaded values with cached ones.
 */
package app.cache.flow

import cache.LongKeyCache
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filterNotNull

/**
 * The choice is made once, at call time. If the id is cached, the returned flow follows later
 * cache updates and drops null emissions; otherwise only the loader's flow is used.
 */
fun <T> LongKeyCache<T>.flowOrLoad(
    id: Long,
    loader: () -> Flow<LoadResult<T>>
): Flow<LoadResult<T>> =
    if (get(id) == null) loader() else observe(id).filterNotNull().map { LoadResult.Success(it) }

suspend fun <T> LongKeyCache<T>.loadAllOrMissing(
    ids: List<Long>, load: suspend (List<Long>) -> List<T>
): List<T> {
    val cached = getAll(ids)
    return when {
        // A duplicate in ids makes the two sizes differ, so the whole list goes to load even when
        // every id is cached.
        cached.size == ids.size -> cached.map { it.value }
        else -> load(ids)
    }
}

suspend fun <T> LongKeyCache<T>.loadAllResult(
    ids: List<Long>, load: suspend (List<Long>) -> LoadResult<List<T>>
) = getAll(ids).let { cached ->
    when {
        cached.size == ids.size -> LoadResult.Success(cached.map { it.value })
        else -> load(ids)
    }
}

suspend fun <T> LongKeyCache<T>.getAllCachedOrLoad(
    load: suspend () -> LoadResult<List<T>>
): LoadResult<List<T>> =
    snapshot().let { cached ->
        if (cached.isNotEmpty()) LoadResult.Success(cached.map { it.value })
        else load()
    }

suspend fun <T> LongKeyCache<T>.getAndLoadMissing(
    ids: List<Long>,
    load: suspend (List<Long>) -> LoadResult<List<T>>
): LoadResult<List<T>> {
    val cached = getAll(ids)

    if (cached.size == ids.size) return LoadResult.Success(cached.map { it.value })

    // Example: ids [1, 2, 3] with 1 and 3 cached gives missingIds [2]. A duplicated cached id can
    // reach this point with nothing missing.
    val missingIds = ids - cached.keys
    if (missingIds.isEmpty()) return LoadResult.Success(cached.map { it.value })

    // Freshly loaded entries come first, the already cached ones follow
    return when (val result = load(missingIds)) {
        is LoadResult.Success -> LoadResult.Success(
            payload = result.payload + cached.map { it.value },
            code = result.code,
            message = result.message?.takeIf { it.isNotBlank() }
        )
        is LoadResult.Failure -> LoadResult.Failure(
            error = result.error,
            data = result.data?.plus(cached.map { it.value }),
            apiErrors = result.apiErrors,
            code = result.code,
            message = result.message?.takeIf { it.isNotBlank() }
        )
        is LoadResult.Loading -> LoadResult.Loading(result.data?.plus(cached.map { it.value }))
    }
}

suspend fun <T> LongKeyCache<T>.getOrLoad(
    id: Long, load: suspend (Long) -> LoadResult<T>
): LoadResult<T> = get(id)?.let { LoadResult.Success(it) } ?: load(id)

fun <T> LongKeyCache<T>.updateCached(id: Long, update: (T) -> T) {
    get(id)?.let { put(id, update(it)) }
}
