/*
 * Turns a flow of lists into a flow of booleans that is true whenever the emitted list has at
 * least one element. Each source emission yields exactly one boolean, in the same order.
 */
package app.client.activity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class NonEmptyListFlow(private val flow: Flow<List<*>>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(NonEmptyListCollector(collector))
    }

    private class NonEmptyListCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<List<*>> {

        override suspend fun emit(value: List<*>) {
            collector.emit(value.isNotEmpty())
        }
    }
}
