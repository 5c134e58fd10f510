/*
 * Configures a meeting-room data request so that CacheMeetingRoom writes a successful load to the
 * meeting-room cache. Invoking this class only delegates to buildRequest.
 */
package app.chat2

import co.quateto.core.model.MeetingRoom
import com.belbero.networking.DataRequestBuilder

internal class MeetingRoomRequest(private val repository: ChatRepository, private val chatId: Long) :
    (DataRequestBuilder<MeetingRoom>) -> Unit {

    fun buildRequest(suspendRequest: DataRequestBuilder<MeetingRoom>) {
        suspendRequest.setOnSuccessBlock(CacheMeetingRoom(repository, chatId))
    }

    override fun invoke(suspendRequest: DataRequestBuilder<MeetingRoom>) {
        buildRequest(suspendRequest)
    }
}
