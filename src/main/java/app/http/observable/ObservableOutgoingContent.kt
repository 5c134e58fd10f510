/*
 * Wraps a request body of any OutgoingContent kind as one read channel, so reads go through the
 * observable wrapper. That wrapper is given callContext, contentLength and listener. Length, type,
 * headers and status are forwarded unchanged from delegate.
 */
package app.http.observable

import app.client.observable
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.client.call.UnsupportedContentTypeException
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.writer
import kotlinx.coroutines.GlobalScope
import kotlin.coroutines.CoroutineContext

class ObservableOutgoingContent(
    private val delegate: OutgoingContent,
    private val callContext: CoroutineContext,
    private val listener: suspend (Long, Long) -> Unit
) : OutgoingContent.ReadChannelContent() {

    /**
     * Built once, at construction. Byte arrays and empty bodies become fixed channels, and a
     * ReadChannelContent hands over its own channel. A WriteChannelContent is copied by a writer
     * coroutine that starts immediately on callContext with auto-flush on. A protocol upgrade is
     * rejected here.
     */
    private val content: ByteReadChannel = when (delegate) {
        is OutgoingContent.ByteArrayContent -> ByteReadChannel(delegate.bytes())
        is OutgoingContent.NoContent -> ByteReadChannel.Empty
        is OutgoingContent.ReadChannelContent -> delegate.readFrom()
        is OutgoingContent.WriteChannelContent -> GlobalScope.writer(callContext, true) {
            delegate.writeTo(channel)
        }.channel
        is OutgoingContent.ProtocolUpgrade -> throw UnsupportedContentTypeException(delegate)
    }

    override val contentLength: Long?
        get() = delegate.contentLength

    override val contentType: ContentType?
        get() = delegate.contentType

    override val headers: Headers
        get() = delegate.headers

    override val status: HttpStatusCode?
        get() = delegate.status

    override fun readFrom(): ByteReadChannel {
        return content.observable(callContext, contentLength, listener)
    }
}
