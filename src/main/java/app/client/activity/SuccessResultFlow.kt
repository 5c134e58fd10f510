/*
 * Filters a flow of load results down to its successes: each collection collects the source
 * through SuccessResultCollector, which drops every other result.
 */
package app.client.activity

import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SuccessResultFlow<T>(
    private val source: Flow<LoadResult<T?>>
) : Flow<LoadResult.Success<T?>> {
    override suspend fun collect(collector: FlowCollector<LoadResult.Success<T?>>) {
        source.collect(SuccessResultCollector(collector))
    }
}
