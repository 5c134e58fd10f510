/*
 * Turns a stream of load results into a stream of chats, so downstream collectors only ever see
 * chat values.
 */
package chat.component

import co.quateto.core.model.Chat
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatBodyFlow(
    private val source: Flow<LoadResult<Chat>>
) : Flow<Chat> {
    /**
     * Each collect runs the source once through a new filtering collector.
     */
    override suspend fun collect(
        collector: FlowCollector<Chat>
    ) = source.collect(CrmBodyFlowCollector(collector))

    // Passes on only the results that carry data
    private class CrmBodyFlowCollector(
        private val collector: FlowCollector<Chat>
    ) : FlowCollector<LoadResult<Chat>> {
        override suspend fun emit(value: LoadResult<Chat>) {
            // A result without data is dropped silently instead of ending the flow with an error.
            value.data?.let { data ->
                collector.emit(data)
            }
        }
    }
}
