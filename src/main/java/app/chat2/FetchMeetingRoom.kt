/*
 * Requests a chat's meeting room with a PATCH to chats/{chatId}/meet_rooms and returns the room
 * taken out of the response's data envelope. A non-success status throws a ResponseException that
 * carries the request url.
 */
package app.chat2

import co.quateto.core.model.MeetingRoom
import com.belbero.model.DataEnvelope
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import io.ktor.http.HttpMethod

internal class FetchMeetingRoom(
    private val repository: ChatRepository,
    private val chatId: Long,
) : suspend () -> MeetingRoom {
    suspend override fun invoke(): MeetingRoom {
        val response = repository.apiClient.request("chats/$chatId/meet_rooms") {
            method = HttpMethod.Patch
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body<DataEnvelope<MeetingRoom>>().data
    }
}
