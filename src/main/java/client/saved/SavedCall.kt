/*
 * An HttpClientCall that serves a response body held as bytes: its request and response wrap the
 * originals, and each getResponseContent call builds a fresh channel over the same array.
 */
@file:OptIn(io.ktor.util.InternalAPI::class)

package client.saved

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel

class SavedCall(
    client: HttpClient,
    request: HttpRequest,
    response: HttpResponse,
    responseBody: ByteArray
): HttpClientCall(client) {

    private val body: ByteArray = responseBody

    private val ready: Boolean

    init {
        this.request = SavedCallRequest(call = this, origin = request)
        this.response = SavedCallResponse(call = this, body = responseBody, origin = response)
        // Set after request and response are assigned, so allowDoubleReceive reads false until
        // then.
        ready = true
    }

    // The body is held in memory, so it can be received more than once.
    override val allowDoubleReceive: Boolean
        get() = ready

    override suspend fun getResponseContent(): ByteReadChannel {
        return ByteReadChannel(body)
    }

}
