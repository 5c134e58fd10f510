/*
 * Forwards the payload of each load result to the wrapped collector, expecting only successes; any
 * other result makes the cast throw.
 */
package app.client.activity

import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.FlowCollector

internal class InboxRequestCollector<T>(
    private val collector: FlowCollector<T?>
) : FlowCollector<LoadResult<T?>> {

    override suspend fun emit(value: LoadResult<T?>) {
        collector.emit((value as LoadResult.Success).payload)
    }
}
