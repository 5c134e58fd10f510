/*
 * An HttpResponse whose status, version, times and headers are copied from the original once, with
 * content read from the saved bytes and a coroutine context that adds its own Job.
 */
@file:OptIn(io.ktor.util.InternalAPI::class)

package client.saved

import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

internal class SavedCallResponse(
    override val call: SavedCall,
    body: ByteArray,
    origin: HttpResponse
) : HttpResponse() {

    private val coroutineJob = Job()

    override val status: HttpStatusCode

    override val version: HttpProtocolVersion

    override val requestTime: GMTDate

    override val responseTime: GMTDate

    override val headers: Headers

    override val content: ByteReadChannel

    override val coroutineContext: CoroutineContext

    init {
        // The new Job replaces the origin's Job in the combined context.
        coroutineContext = origin.coroutineContext + coroutineJob
        status = origin.status
        version = origin.version
        requestTime = origin.requestTime
        responseTime = origin.responseTime
        headers = origin.headers
        // One channel built once, so it can be drained only once.
        content = ByteReadChannel(body)
    }

}
