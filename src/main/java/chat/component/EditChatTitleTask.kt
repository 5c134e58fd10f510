/*
 * Sends a new chat name to the server and, on failure, puts the server's message for the name
 * field into the title flow.
 */
package chat.component

import co.quateto.core.model.request.ChatData
import co.quateto.core.model.request.ChatRequest
import com.belbero.networking.ApiError
import com.belbero.networking.LoadResult

internal class EditChatTitleTask(
    private val component: CommonChatComponent,
    private val title: String
) {
    suspend fun run() {
        val response = component.chatRepository.updateChat(
            chatId = component.chatId, request = ChatRequest(
                data = ChatData(
                    name = title
                )
            )
        )
        // Shows the error reported for the chat name, or clears it
        if (response is LoadResult.Failure) {
            // If the failure has no error for the name field, the flow gets an empty string.
            // Success leaves the flow unchanged.
            component.titleFlow.value = response.apiErrors.firstOrNull { it: ApiError ->
                it.field == "chat.name"
            }?.message ?: ""
        }
    }
}
