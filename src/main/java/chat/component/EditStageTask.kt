/*
 * Moves a deal to the chosen stage by sending only the stage id. The reply becomes a navigation
 * result: back on success, a toast on every other result.
 */
package chat.component

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.navigation.RequestResult
import app.ui3.BackAction
import app.ui3.ToastMessage
import co.quateto.core.model.DealRequest
import co.quateto.core.model.DealRequestBody
import co.quateto.core.model.crm.Stage
import com.belbero.networking.LoadResult

internal class EditStageTask(
    private val component: CommonChatComponent,
    private val stage: Stage
) {
    suspend fun run(): RequestResult = when (val response = component.chatRepository
            .editDeal(
                id = component.chatId,
                request = DealRequest(
                    deal = DealRequestBody(
                        stageId = stage.id
                    )
                )
            )) {
            is LoadResult.Success -> {
                // Tracked only after the server accepts the move, so failed attempts are never
                // counted.
                AnalyticsTracker.track(AnalyticsEvent.DEAL_MOVED)
                BackAction
            }
            else -> ToastMessage(ChatMessages.stageUpdateFailed)
        }
}
