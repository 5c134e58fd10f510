package app.inbox3

import cache.KeyedCache
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.ChatParameters
import com.belbero.model.inbox.ExternalMessage
import com.belbero.model.inbox.InboxRequest
import com.belbero.networking.applyRetryPolicy
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.g_2
import kotlinx.coroutines.withContext

class InboxRepository(
    private val client: HttpClient,
    private val inboxCache: KeyedCache<Long, InboxRequest>,
    private val externalMessageCache: KeyedCache<Long, ExternalMessage>
) {

    suspend fun byId(id: Long) = withContext(Dispatchers.IO) {
        suspendRequest({
            val response = client.get("inboxes/$id")
            // Non-2xx responses are thrown here so the error body is never decoded as an inbox and
            // the cache is not written.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<InboxRequest>()
        }) {
            onSuccess { inboxCache.put(id, it.payload) }
        }
    }

    /**
     * This is a cold flow, so every collection issues a fresh request.
     */
    fun byIdFlow(id: Long) = flow {
        emitAll(flowRequest({
            val response = client.get("inboxes/$id")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<InboxRequest>()
        }) {
            // Serves the locally cached inbox while the request runs
            liveData { g_2.t(inboxCache.observe(id)) }
            onSuccess { inboxCache.put(id, it.payload) }
        })
    }

    /**
     * Runs on the caller's dispatcher, because unlike the others it does not switch to
     * Dispatchers.IO.
     */
    suspend fun editById(id: Long, fetch: suspend () -> InboxRequest) = suspendRequest(fetch) {
        onSuccess { inboxCache.put(id, it.payload) }
    }

    suspend fun externalChatMessages(parameters: ChatParameters, ids: List<Long>, retry: Boolean) =
        withContext(Dispatchers.IO) {
            suspendRequest({
                val response = client.get(parameters.pathPrefix() + "/external_messages") {
                    // Each id becomes its own repeated "ids[]" parameter, so [3, 7] sends two
                    // values; an empty list sends none.
                    url.parameters.appendAll("ids[]", ids.map { it.toString() })
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<ExternalMessage>>>().data
            }) {
                if (retry) {
                    applyRetryPolicy()
                }
                onSuccess { result ->
                    externalMessageCache.putAll(result.payload.associateBy { it.id })
                }
            }
        }

    suspend fun externalMessageById(id: Long, fetch: suspend () -> ExternalMessage?) = suspendRequest(fetch) {
        onSuccess { result ->
            result.payload?.let { externalMessageCache.put(id, it) }
        }
    }
}
