/*
 * Adapts a flow of mixed lists into a flow of attachments. Each upstream list is reduced to its
 * HasAttachTask items and mapped to their attach, giving one emission per upstream emission.
 */
package app.client.activity

import app.attachment.ui.HasAttachTask
import com.belbero.model.attachment.Attach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AttachmentFlow(private val upstream: Flow<List<*>>): Flow<List<Attach>> {
    override suspend fun collect(collector: FlowCollector<List<Attach>>) {
        upstream.collect(
            AttachmentFlowCollector(collector)
        )
    }

    private class AttachmentFlowCollector(private val collector: FlowCollector<List<Attach>>): FlowCollector<List<*>> {
        override suspend fun emit(value: List<*>) {
            // Elements of any other type are dropped silently, so a list without such items still
            // produces an emission, an empty list.
            collector.emit(
                value.filterIsInstance<HasAttachTask>().map { it.attachTask.attach }
            )
        }
    }
}
