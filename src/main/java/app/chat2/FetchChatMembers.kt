/*
 * Success callback for a members load that first rewrites the cached chat's member and group-tag
 * ids through SetChatMembersUpdate, then saves the member users to the user repository.
 */
package app.chat2

import co.quateto.core.model.ChatMembers
import com.belbero.networking.LoadResult
import app.cache.flow.updateCached

internal class FetchChatMembers(
    private val repository: ChatRepository,
    private val chatId: Long,
) : suspend (LoadResult.Success<ChatMembers>) -> Unit {

    override suspend fun invoke(result: LoadResult.Success<ChatMembers>) {
        repository.chatCache.updateCached(chatId, SetChatMembersUpdate(result))
        repository.userRepository.saveUsers(result.payload.members)
    }
}
