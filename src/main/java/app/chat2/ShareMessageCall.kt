/*
 * Fetches the share data for one message over HTTP and decodes the response into a DataEnvelope.
 */
package app.chat2

import co.quateto.core.model.SharedMessageData
import com.belbero.model.DataEnvelope
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

suspend fun MessageRepository.shareMessageCall(messageId: Long): DataEnvelope<SharedMessageData> {
    val response = httpClient.get("messages/$messageId/share")
    // Any status outside 200 to 299 raises ResponseException before decoding, with the request URL
    // as its text.
    if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
    }
    return response.body()
}
