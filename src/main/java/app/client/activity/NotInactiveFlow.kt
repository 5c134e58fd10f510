/*
 * Maps a flow of nullable accept types to booleans, emitting false only for AcceptType.NoneType.
 */
package app.client.activity

import app.inbox.AcceptType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NotInactiveFlow(private val flow: Flow<AcceptType?>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(NotInactiveCollector(collector))
    }

    private class NotInactiveCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<AcceptType?> {

        override suspend fun emit(value: AcceptType?) {
            // A null value is not equal to NoneType, so it emits true.
            collector.emit(value != AcceptType.NoneType)
        }
    }
}
