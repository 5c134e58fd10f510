/*
 * Turns a flow of load results into a flow of inbox requests: collecting it collects the upstream
 * through a private collector that unwraps each success payload.
 */
package app.client.activity

import com.belbero.model.inbox.InboxRequest
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InboxRequestFlow(private val upstream: Flow<LoadResult<InboxRequest>>) : Flow<InboxRequest> {
    override suspend fun collect(collector: FlowCollector<InboxRequest>) {
        upstream.collect(
            InboxRequestFlowCollector(collector)
        )
    }

    private class InboxRequestFlowCollector(private val collector: FlowCollector<InboxRequest>): FlowCollector<LoadResult<InboxRequest>> {
        override suspend fun emit(value: LoadResult<InboxRequest>) {
            // Any result that is not a Success makes this cast throw, which ends the collection
            // with that exception.
            collector.emit((value as LoadResult.Success).payload)
        }
    }
}
