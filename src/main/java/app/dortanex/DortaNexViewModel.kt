/*
 * Loads the stage summaries of one funnel into a state flow of list items, and reloads them when
 * the socket client reports a matching stage update or deletion. The empty-state and title flows
 * are derived from that state flow, so they follow each reload. Reordering sends the new stage
 * order to the repository and reports the result through the messages flow or analytics.
 */
package app.dortanex

import android.content.Context
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.deals.list.SpacerItem
import app.funnel2.StringIds
import app.items3.DecoratedItem
import listitems.StageKanbanItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.FunnelRepository
import app.route.SocketClient
import app.ui3.ToastMessage
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.StageUpdatedEvent
import com.belbero.networking.LoadResult
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject

class DortaNexViewModel(val funnelId: Long) : TaggedCoroutineHost() {

    private val funnelService: FunnelRepository by inject()
    private val eventBus: SocketClient by inject()
    private val context: Context by inject()

    /**
     * Created with default settings, so there is no replay and a toast emitted while nothing
     * collects is dropped.
     */
    val messages = MutableSharedFlow<RequestResult>()

    val stagesFlow = MutableStateFlow<List<DecoratedItem<*>>>(emptyList())
    val emptyState = stagesFlow.map { it.isEmpty() }
    val title = emptyState.map {
        context.getString(if (it) StringIds.NO_STAGES else StringIds.STAGES)
    }

    init {
        // Runs before the listener is registered, so the first load never waits for an event.
        loadStages()
        // Reload when a stage of this funnel is updated or a stage is deleted
        eventBus.listenOn(scope) { it: NotificationEvent ->
            if (it is StageUpdatedEvent && it.trackable.funnelId == funnelId ||
                it is DeleteEvent && it.key == EventKey.STAGE_DESTROYED
            ) loadStages()
        }
    }

    private fun loadStages() {
        scope.launch {
            // When the result carries no data, an empty list is used, so the previous items are
            // still replaced and the spacer is added.
            val data = funnelService.stagesSummaryByFunnelId(funnelId).data.orEmpty()
            // Stage items followed by a trailing spacer item
            stagesFlow.value = StageKanbanItem.toItems(data) + SpacerItem(88)
        }
    }

    /**
     * Stage ids are sent in the order of items, so the first item becomes the first stage. A
     * result that is neither Failure nor Success is ignored.
     */
    fun updateStagesOrder(items: List<StageKanbanItem>) = scope.launch {
        val result = funnelService.updateStagesOrder(funnelId, items.map { it.stage.id })
        if (result is LoadResult.Failure) {
            messages.emit(ToastMessage(StringIds.STAGE_ORDER_ERROR))
        } else if (result is LoadResult.Success) {
            AnalyticsTracker.track(AnalyticsEvent.FUNNEL_STAGE_MOVED)
        }
    }
}
