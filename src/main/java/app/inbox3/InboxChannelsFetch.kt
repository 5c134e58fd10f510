/*
 * Fetches every inbox channel from the "inbox_channels" endpoint with the repository's network
 * client and returns the envelope's data list.
 */
package app.inbox3

import com.belbero.model.DataEnvelope
import com.belbero.model.inbox.InboxChannel
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

suspend fun inboxChannelsFetch(repository: InboxRepository): List<InboxChannel> {
    val client = repository.networkClient

    val response = client.get("inbox_channels")

    return if (response.status.isSuccess()) {
        response
            .body<DataEnvelope<List<InboxChannel>>>()
            .data
    } else {
        // A failure throws with the request URL, so callers can tell it apart from an empty
        // channel list.
        throw ResponseException(response, response.request.url.toString())
    }
}
