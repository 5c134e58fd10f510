package app.client.activity

import com.belbero.model.inbox.InboxRequest
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Unwraps inbox request results to their payloads, which may be null. Each collect collects the
 * source anew.
 */
internal class InboxRequestFlow(
    private val source: Flow<LoadResult<InboxRequest?>>
) : Flow<InboxRequest?> {
    override suspend fun collect(collector: FlowCollector<InboxRequest?>) {
        source.collect(InboxRequestCollector(collector))
    }
}
