package chat.component

import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IsNetworkSuccessFlow(
    private val source: Flow<LoadResult<*>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect {
            // Emits true only for a Success; Loading and Failure emit false.
            collector.emit(it is LoadResult.Success)
        }
    }
}
