/*
 * Success callback that passes a loaded list of chats to the repository's saveChats.
 */
package app.chat2

import co.quateto.core.model.Chat
import com.belbero.networking.LoadResult

internal class ProcessChats(
    private val repository: ChatRepository,
) : suspend (LoadResult.Success<List<Chat>>) -> Unit {

    override suspend fun invoke(result: LoadResult.Success<List<Chat>>) {
        repository.saveChats(result.payload)
    }
}
