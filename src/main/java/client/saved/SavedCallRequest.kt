/*
 * Stands in for the original HttpRequest, forwarding url, headers, method, content, attributes and
 * coroutine context to it on every read, while call points to the SavedCall so navigation from
 * request to call stays within the saved copy.
 */
@file:OptIn(io.ktor.util.InternalAPI::class)

package client.saved

import io.ktor.client.request.HttpRequest
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.util.Attributes
import kotlin.coroutines.CoroutineContext

internal class SavedCallRequest(
    override val call: SavedCall,
    private val origin: HttpRequest
) : HttpRequest {

    override val url: Url
        get() = origin.url

    override val headers: Headers
        get() = origin.headers

    override val coroutineContext: CoroutineContext
        get() = origin.coroutineContext

    override val attributes: Attributes
        get() = origin.attributes

    override val method: HttpMethod
        get() = origin.method

    override val content: io.ktor.http.content.OutgoingContent
        get() = origin.content

}
