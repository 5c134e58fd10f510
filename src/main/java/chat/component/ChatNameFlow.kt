/*
 * Maps a stream of chats to their names, one name per chat and in the same order.
 */
package chat.component

import co.quateto.core.model.Chat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatNameFlow(private val source: Flow<Chat>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) = source.collect(
        ChatNameFlowCollector(collector)
    )
    class ChatNameFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Chat> {
        // Repeated names are passed on unchanged, with no deduplication.
        override suspend fun emit(value: Chat) = collector.emit(value.name)
    }
}
