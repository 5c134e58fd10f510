/*
 * Converts each emitted list of inbox contacts into input channels. Only contacts whose kind is a
 * messenger are kept, in their original order, and each channel copies the contact's chat id, kind
 * and username.
 */
package app.client.activity

import co.quateto.inbox.model.InputChannel
import com.belbero.model.inbox.InboxContact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MessengerContactFlow(private val upstream: Flow<List<InboxContact>>) : Flow<List<InputChannel>> {
    override suspend fun collect(collector: FlowCollector<List<InputChannel>>) {
        upstream.collect(MessengerContactFlowCollector(collector))
    }

    private class MessengerContactFlowCollector(private val collector: FlowCollector<List<InputChannel>>) :
        FlowCollector<List<InboxContact>> {
        override suspend fun emit(value: List<InboxContact>) {
            // A list with no messenger contacts still emits an empty list, so downstream sees the
            // channel set cleared rather than a stale one.
            collector.emit(
                value.filter { it.kind.isMessenger }
                    .map { InputChannel(it.chatId, it.kind, it.username) }
            )
        }

    }
}
