/*
 * Success callback that stores a loaded meeting room in the repository's meeting-room cache, keyed
 * by the chat id given at construction.
 */
package app.chat2

import co.quateto.core.model.MeetingRoom
import com.belbero.networking.LoadResult

internal class CacheMeetingRoom(
    private val repository: ChatRepository,
    private val chatId: Long,
) : suspend (LoadResult.Success<MeetingRoom>) -> Unit {

    override suspend fun invoke(result: LoadResult.Success<MeetingRoom>) {
        repository.meetingRoomCache.put(chatId, result.payload)
    }

}
