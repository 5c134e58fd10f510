/*
 * Maps a flow of nullable inbox reasons to nullable label strings for the message input view.
 * Collection goes through a nested collector that resolves each reason with the bound view's
 * context and emits the result.
 */
package app.client.activity

import app.inbox.InboxReason
import app.ui.binding.CoroutineViewBinder
import co.quateto.messenger.view.MessageInputView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ContactLabelFlow(
    private val flow: Flow<InboxReason?>,
    private val binder: CoroutineViewBinder<MessageInputView>
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ContactLabelCollector(collector, binder))
    }

    private class ContactLabelCollector(
        private val collector: FlowCollector<String?>,
        private val binder: CoroutineViewBinder<MessageInputView>
    ) : FlowCollector<InboxReason?> {

        override suspend fun emit(value: InboxReason?) {
            val context = binder.view.context
            // A null reason emits null rather than a label.
            val label = value?.getReason(context)
            collector.emit(label)
        }
    }
}
