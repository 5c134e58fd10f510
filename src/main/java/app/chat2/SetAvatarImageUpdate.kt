/*
 * Chat transform that returns a copy of the chat with avatarUrl set to the image from the
 * successful avatar response it holds.
 */
package app.chat2

import co.quateto.core.model.Chat
import com.belbero.networking.LoadResult
import co.quateto.core.model.AvatarResponse

internal class SetAvatarImageUpdate(
    private val result: LoadResult.Success<AvatarResponse>,
) : (Chat) -> Chat {

    override fun invoke(chat: Chat): Chat {
        return chat.copy(avatarUrl = result.payload.image)
    }
}
