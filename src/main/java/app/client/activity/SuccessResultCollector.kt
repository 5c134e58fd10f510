package app.client.activity

import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the successful results, dropping all others.
internal class SuccessResultCollector<T>(
    private val collector: FlowCollector<LoadResult.Success<T?>>
) : FlowCollector<LoadResult<T?>> {

    /**
     * Anything that is not a success is dropped silently. Successes with a null payload still
     * pass.
     */
    override suspend fun emit(value: LoadResult<T?>) {
        if (value is LoadResult.Success) collector.emit(value)
    }
}
