/*
 * Wraps a flow of input channels and turns each channel into a note string for the message input
 * view. Collecting this flow collects the source and sends every channel through a nested
 * collector. That collector resolves strings with the bound view's context and emits one note per
 * channel, in source order.
 */
package app.client.activity

import app.di6.AppHelper
import app.ui.binding.CoroutineViewBinder
import co.quateto.inbox.model.InputChannel
import co.quateto.messenger.view.MessageInputView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ChannelNoteFlow(
    private val flow: Flow<InputChannel>,
    private val binder: CoroutineViewBinder<MessageInputView>
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ChannelNoteCollector(collector, binder))
    }

    private class ChannelNoteCollector(
        private val collector: FlowCollector<String>,
        private val binder: CoroutineViewBinder<MessageInputView>
    ) : FlowCollector<InputChannel> {

        override suspend fun emit(value: InputChannel) {
            val context = binder.view.context
            val kind = value.kind

            // Without a contact kind the generic channel selector note is shown
            val label = if (kind == null) context.getString(AppHelper.channelSelectorNote) else {
                // The kind's title string is resolved first and passed as the format argument of
                // the kind-specific note, so the kind's name appears inside that note.
                val titleRes = kind.titleRes
                @Suppress("KotlinConstantConditions")
                context.getString(AppHelper.channelSelectorKindNote, context.getString(titleRes))
                    ?: context.getString(AppHelper.channelSelectorNote)
            }

            collector.emit(label)
        }
    }
}
