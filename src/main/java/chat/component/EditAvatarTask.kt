/*
 * Uploads a picked image as the chat avatar and turns the outcome into a navigation result. On
 * success it puts the returned url into the shared image flow and goes back. Otherwise it shows a
 * toast.
 */
package chat.component

import android.net.Uri
import app.ui4.copyToLocal
import app.ui3.BackAction
import app.ui3.ToastMessage
import co.quateto.core.model.AvatarResponse
import com.belbero.networking.LoadResult
import app.navigation.RequestResult

internal class EditAvatarTask(
    private val component: CommonChatComponent,
    private val uri: Uri
) {
    suspend fun run(): RequestResult {
        // The picked image is copied locally before it is uploaded
        val localUri = uri.copyToLocal(component.context)
        // A failed local copy becomes a Failure, so copy errors and upload errors both reach the
        // toast branch.
        val response = localUri?.let {
            component.chatRepository.updateAvatar(
                chatId = component.chatId,
                uri = it
            )
        } ?: run {
            LoadResult.Failure<AvatarResponse>(
                error = IllegalStateException()
            )
        }
        return if (response is LoadResult.Success) {
            // If the image flow holds null, it stays null, because the new url only updates an
            // existing image.
            component.imageFlow.value = component.imageFlow.value?.updateUrl(
                newUrl = response.payload.image
            )
            BackAction
        } else {
            ToastMessage(
                ChatMessages.avatarUpdateFailed
            )
        }
    }
}
