/*
 * Wraps outgoing request content so that its body is served from a separately supplied channel
 * while length, content type, status and headers are copied from the wrapped content when the
 * wrapper is constructed.
 */
package client.logging

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteReadChannel

internal class ObservedOutgoingContent(
    private val originalContent: OutgoingContent,
    private val channel: ByteReadChannel,
) : OutgoingContent.ReadChannelContent() {

    override val contentLength: Long? = originalContent.contentLength

    override val contentType: ContentType? = originalContent.contentType

    override val status: HttpStatusCode? = originalContent.status

    override val headers: Headers = originalContent.headers

    /**
     * Every call returns the same channel instance, not a fresh copy of the body.
     */
    override fun readFrom(): ByteReadChannel = channel
}
