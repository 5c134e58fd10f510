/*
 * Builds a subtitle string for each inbox request emitted upstream. For every request it may load
 * the responsible user and reads the full-inbox-request flag. It then picks a localized string
 * from the request's status and ownership. When the flag is false, the text is empty.
 */
package app.client.activity

import app.di6.AppHelper
import app.ui.ContextUtils
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.inbox.RequestStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RequestStatusTextFlow(private val upstream: Flow<InboxRequest>, private val viewModel: ClientActivityViewModel) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(
            RequestStatusTextFlowCollector(collector, viewModel)
        )
    }

    private class RequestStatusTextFlowCollector(
        private val collector: FlowCollector<String>,
        private val viewModel: ClientActivityViewModel
    ) : FlowCollector<InboxRequest> {
        override suspend fun emit(value: InboxRequest) {
            val request = value
            val settingsRepository = viewModel.settingsRepository
            // The user lookup runs before the flag check, so it can load even when the text ends
            // up empty; a null id or missing data leaves responsible null.
            val responsible = request.responsibleUserId?.let { id ->
                settingsRepository.fetchUserOrLoad(id)?.data
            }
            // The flag is fetched inside each emission, so a later change only shows when the next
            // request arrives.
            val isTrack = ContextUtils.awaitFirst(viewModel.isFullInboxRequestFlow())
            val context = viewModel.context
            // Branch order matters. An ACTIVE request whose responsible id equals the current
            // user's id gets the self text even when the user record loaded. An ACTIVE request
            // with another loaded user shows that user's name. An ACTIVE request with no known
            // user counts as incoming.
            val text = if (!isTrack) {
                ""
            } else if (request.status == RequestStatus.ACTIVE && request.responsibleUserId != null && request.responsibleUserId == viewModel.getCurrentUserId()) {
                context.getString(AppHelper.request_subtitle_active_self)
            } else if (request.status == RequestStatus.ACTIVE && responsible != null) {
                context.getString(AppHelper.request_subtitle_active, responsible.displayName)
            } else if (request.status == RequestStatus.ACTIVE) {
                context.getString(AppHelper.request_subtitle_incoming)
            } else if (request.status == RequestStatus.SNOOZED) {
                // A snoozed request without a loaded responsible user still formats, with an empty
                // name.
                context.getString(AppHelper.request_subtitle_snoozed, responsible?.displayName.orEmpty())
            } else {
                context.getString(AppHelper.request_subtitle_inactive)
            }
            collector.emit(text)
        }
    }
}
