/*
 * Creates a channel chat from the name held in a state flow and turns the repository's result into
 * a navigation result for the caller. On success the new chat's id is returned. On failure, an I/O
 * error with code 0 gives the default dialog. A server error on the name field is written to
 * nameError for display, and any other failure gives a common error toast.
 */
package app.createchannel

import app.chat2.ChatRepository
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.ui3.BackAction
import app.ui3.DefaultDialog
import app.ui3.LongValueAction
import app.ui3.ToastMessage
import co.quateto.core.model.request.ChatData
import co.quateto.core.model.request.ChatRequest
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject
import java.io.IOException

class CreateChannelViewModel : TaggedCoroutineHost() {
    private val chatService by inject<ChatRepository>()

    val name = MutableStateFlow("")
    val nameError = MutableStateFlow("")

    suspend fun create(): RequestResult {
        // The name is sent as typed, with no local check for empty; the chat is always created as a
        // channel.
        val request = ChatRequest(ChatData(name = name.value, channel = true))
        when (val result = chatService.createChat(request)) {
            is LoadResult.Success -> return LongValueAction(result.payload.id)
            is LoadResult.Failure -> {
                // An IOException with code 0 is shown as the default dialog instead of being read
                // for field errors.
                if (result.error is IOException && result.code == 0) return DefaultDialog.DEFAULT
                // Each API error is destructured as field and message. Name errors are stored and
                // the loop goes on, but the first error on any other field returns a toast at
                // once, so later name errors in the list are never applied.
                result.apiErrors.forEach { (field, _, error) ->
                    when(field) {
                        "chat.name" -> {
                            nameError.value = error
                        }
                        else ->
                            return ToastMessage(AppHelper.errorCommon)
                    }
                }
                // Reached after only name errors, or none, so the common toast is shown even when
                // nameError was just set.
                return ToastMessage(AppHelper.errorCommon)
            }
            else -> Unit
        }
        // Reached only for results that are neither a success nor a failure.
        return BackAction
    }
}
