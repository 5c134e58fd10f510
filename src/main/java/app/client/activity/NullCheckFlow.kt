/*
 * Maps a flow of nullable inbox reasons to booleans, one per emission, in source order.
 */
package app.client.activity

import app.inbox.InboxReason
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NullCheckFlow(private val flow: Flow<InboxReason?>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(NullCheckCollector(collector))
    }

    private class NullCheckCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<InboxReason?> {

        override suspend fun emit(value: InboxReason?) {
            // True means no reason is present, and any non-null reason emits false.
            collector.emit(value == null)
        }
    }
}
