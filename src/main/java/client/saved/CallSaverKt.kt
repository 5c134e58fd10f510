/*
 * Buffers the whole response body and returns a SavedCall replaying it.
 */
@file:OptIn(io.ktor.util.InternalAPI::class)

package client.saved

import io.ktor.client.call.HttpClientCall
import io.ktor.utils.io.core.readBytes

suspend fun HttpClientCall.save(): HttpClientCall {
    val bodyChannel = response.content
    // Drains the original channel; afterward the body is readable only through the returned call.
    val bodyBytes = bodyChannel.readRemaining().readBytes()
    return SavedCall(
            client = client,
            request = request,
            response = response,
            responseBody = bodyBytes
    )
}
