/*
 * Success callback for an avatar upload that updates the cached chat for chatId, setting its
 * avatarUrl through SetAvatarImageUpdate.
 */
package app.chat2

import co.quateto.core.model.AvatarResponse
import com.belbero.networking.LoadResult
import app.cache.flow.updateCached

internal class UpdateChatAvatarAction(
    private val repository: ChatRepository,
    private val chatId: Long,
) : suspend (LoadResult.Success<AvatarResponse>) -> Unit {

    override suspend fun invoke(result: LoadResult.Success<AvatarResponse>) {
        repository.chatCache.updateCached(chatId, SetAvatarImageUpdate(result))
    }
}
