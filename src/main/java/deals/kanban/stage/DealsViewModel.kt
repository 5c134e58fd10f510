/*
 * Runs deal and chat actions for the kanban stage screen through three injected repositories and
 * turns each outcome into a RequestResult. Each mutating method sends one request, then maps a
 * LoadResult.Failure to a ToastMessage carrying an action-specific string id and any other result
 * to BackAction. The caller can then show the error or leave the screen. Apart from those
 * dependencies the class keeps no state, so the calls need no fixed order.
 */
package deals.kanban.stage

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.chat2.ChatRepository
import app.config.AppSettings
import deals.DealStringIds
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.repository2.FunnelRepository
import app.ui3.BackAction
import app.ui3.ToastMessage
import co.quateto.core.model.Chat
import co.quateto.core.model.DealRequest
import co.quateto.core.model.DealRequestBody
import co.quateto.core.model.DealState
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.Stage
import com.belbero.networking.LoadResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

internal class DealsViewModel : TaggedCoroutineHost() {

    private val profiles: AppSettings by inject()
    private val funnels: FunnelRepository by inject()
    private val dealsApi: ChatRepository by inject()

    /**
     * Suspends while the current profile is read and returns only its id.
     */
    suspend fun selfId(): Long = profiles.profileService.readCurrent().id

    fun findFunnel(selectedStageId: Long?): Funnel? = funnels.findFunnelByStageId(selectedStageId)

    /**
     * A null newStage sends a null stageId in the request body.
     */
    suspend fun editStage(dealId: Long, newStage: Stage?): RequestResult {
        val payload = DealRequest(deal = DealRequestBody(stageId = newStage?.id))
        val status = dealsApi.editDeal(dealId, payload)
        return if (status is LoadResult.Failure) {
            ToastMessage(DealStringIds.moveFailed)
        } else {
            // Only a non-failure result records the DEAL_MOVED analytics event.
            AnalyticsTracker.track(AnalyticsEvent.DEAL_MOVED)
            BackAction
        }
    }

    suspend fun editState(chatId: Long, newState: DealState): RequestResult {
        val status = dealsApi.updateDealState(chatId, newState)
        return if (status is LoadResult.Failure) ToastMessage(DealStringIds.stateChangeFailed) else BackAction
    }

    suspend fun archive(chat: Chat): RequestResult {
        // Archiving goes through the same state update as editState with ARCHIVED fixed, and
        // shares the generic actionFailed message with delete.
        val status = dealsApi.updateDealState(chat.id, DealState.ARCHIVED)
        return if (status is LoadResult.Failure) ToastMessage(DealStringIds.actionFailed) else BackAction
    }

    suspend fun delete(chat: Chat): RequestResult {
        val status = dealsApi.deleteDeal(chat.id)
        return if (status is LoadResult.Failure) ToastMessage(DealStringIds.actionFailed) else BackAction
    }

    suspend fun switchPin(chat: Chat): RequestResult {
        // Sends the inverse of chat.favorited on the IO dispatcher, so a favorited chat is sent
        // false.
        val status = withContext(Dispatchers.IO) { dealsApi.updateFavorite(chat.id, !chat.favorited) }
        return if (status is LoadResult.Failure) ToastMessage(DealStringIds.pinFailed) else BackAction
    }

    suspend fun switchNotifications(chat: Chat): RequestResult {
        // Passes chat.muted exactly as it stands and runs the call on the IO dispatcher.
        val status = withContext(Dispatchers.IO) { dealsApi.updateNotifications(chat.id, chat.muted) }
        return if (status is LoadResult.Failure) ToastMessage(DealStringIds.notificationsFailed) else BackAction
    }

    suspend fun leave(chat: Chat): RequestResult {
        val status = dealsApi.leaveChat(chat.id)
        return if (status is LoadResult.Failure) ToastMessage(DealStringIds.leaveFailed) else BackAction
    }
}
