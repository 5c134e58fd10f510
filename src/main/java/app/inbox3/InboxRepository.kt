/*
 * Wraps an inbox HTTP API in suspend calls that return LoadResult, and keeps fetched inbox
 * requests, contacts, external messages and channels in Long-keyed caches injected through Koin.
 * Each request builds its URL and query, throws ResponseException on a non-success status, and
 * decodes the body, either directly or from the data field of a DataEnvelope; suspendRequest or
 * flowRequest wraps that block. Success hooks write results back into the caches. Later lookups
 * such as byId, contactByChatId and externalMessageById read those caches before going to the
 * network, so what they return depends on which calls ran earlier.
 */
package app.inbox3

import cache.LongKeyCache
import app.cache.flow.flowOrLoad
import app.cache.flow.getAllCachedOrLoad
import app.cache.flow.getOrLoad
import app.cache.flow.loadAllResult
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.ChatParameters
import com.belbero.model.inbox.ExternalMessage
import com.belbero.model.inbox.InboxChannel
import com.belbero.model.inbox.InboxContact
import com.belbero.model.inbox.InboxMeta
import com.belbero.model.inbox.InboxRequest
import com.belbero.model.inbox.InboxRequestsFilter
import com.belbero.model.inbox.InboxSnooze
import com.belbero.model.inbox.InboxUpdateRequest
import com.belbero.model.inbox.InboxesResponse
import com.belbero.model.inbox.RequestStatus
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import com.belbero.networking.buildDataPoint
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import com.belbero.networking.useClientErrorDelay
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier
import app.di2.IdTokenStore
import app.di2.tokenId

/**
 * Koin supplies every dependency lazily; each cache is resolved by a TypeQualifier of its model
 * class, so the four LongKeyCache instances stay distinct even though they share one generic type.
 */
class InboxRepository : KoinComponent {

    internal val networkClient: HttpClient by inject()
    /**
     * Supplies the token id sent as notifiable_user_id when a filter includes "mine".
     */
    private val currentUser: IdTokenStore by inject()

    internal val requestCache: LongKeyCache<InboxRequest> by inject(TypeQualifier(InboxRequest::class))

    internal val contactCache: LongKeyCache<InboxContact> by inject(TypeQualifier(InboxContact::class))
    internal val messageCache: LongKeyCache<ExternalMessage> by inject(TypeQualifier(ExternalMessage::class))

    internal val channelCache: LongKeyCache<InboxChannel> by inject(TypeQualifier(InboxChannel::class))

    /**
     * Batched contact loader behind contactsByIds, with its loader, merger and success handler
     * given as separate pieces and useClientErrorDelay applied; it reads networkClient during
     * construction, so that injected property resolves as soon as the repository is created.
     */
    private val contactBatch = buildDataPoint<List<Long>, List<InboxContact>>(networkClient) {
        loader = { ids, client -> ContactDataPoints(this@InboxRepository).fetchContacts(ids, client) }
        merger = ContactsFilter
        onSuccess = { ContactsById(this@InboxRepository, it) }
        useClientErrorDelay()
    }

    // MARK: - Inboxes

    suspend fun inboxes(
        perPage: Int,
        filter: RequestStatus,
        scope: InboxRequestsFilter,
        cursor: Long?,
        assignedAgent: Boolean?,
        query: String?,
    ): LoadResult<InboxesResponse> = suspendRequest({
        // Filter flags become query parameters only when set: a null cursor or assignedAgent
        // leaves its parameter out, and each channel adds one repeated "kinds[]" value.
        val response = networkClient.get {
            url("inboxes")
            cursor?.let { parameter("cursor", it) }
            parameter("limit", perPage)
            parameter("status", filter.name.lowercase())
            assignedAgent?.let { parameter("has_responsible_user", it) }
            scope.channels.forEach { parameter("kinds[]", it) }
            // Choosing "whatsapp" also requests "personal_whatsapp", so channels ["whatsapp"] send
            // kinds[]=whatsapp and kinds[]=personal_whatsapp.
            if (scope.channels.contains("whatsapp")) parameter("kinds[]", "personal_whatsapp")
            if (scope.additional.contains("mine")) parameter("notifiable_user_id", currentUser.tokenId().toString())
            if (scope.additional.contains("without_response")) parameter("without_response", "true")
            if (scope.additional.contains("unread")) parameter("read", "false")
            // Queries of one or two characters are dropped; "ab" sends no query, while "abc" is
            // sent.
            if (query != null && query.length > 2) parameter("query", query)
        }
        // The thrown exception carries the response and its URL; suspendRequest is the code that
        // receives it.
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        response.body<InboxesResponse>()
    }) {
        // A successful page is passed to InboxesById together with this repository.
        onSuccess { InboxesById(this@InboxRepository, it) }
    }

    /**
     * Uses the same channel, "mine", "without_response", "unread" and query rules as inboxes, but
     * has no cursor, limit, status or assignee, and caches nothing.
     */
    suspend fun meta(
        scope: InboxRequestsFilter,
        query: String,
    ): LoadResult<InboxMeta> = suspendRequest({
        val response = networkClient.get {
            url("inboxes/meta")
            scope.channels.forEach { parameter("kinds[]", it) }
            if (scope.channels.contains("whatsapp")) parameter("kinds[]", "personal_whatsapp")
            if (scope.additional.contains("mine")) parameter("notifiable_user_id", currentUser.tokenId().toString())
            if (scope.additional.contains("without_response")) parameter("without_response", "true")
            if (scope.additional.contains("unread")) parameter("read", "false")
            if (query.length > 2) parameter("query", query)
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        // The meta payload sits in the envelope's data field.
        response.body<DataEnvelope<InboxMeta>>().data
    })

    // Search
    suspend fun inboxMessages(
        perPage: Int,
        filter: RequestStatus,
        scope: InboxRequestsFilter,
        cursor: String?,
        assignedAgent: Boolean?,
        query: String?,
    ): LoadResult<InboxesResponse> = suspendRequest({
        // Same filters as inboxes, but against the message search endpoint; here the cursor is a
        // String, and the response goes into no cache.
        val response = networkClient.get {
            url("messages/search/inboxes")
            cursor?.let { parameter("cursor", it) }
            parameter("limit", perPage)
            parameter("status", filter.name.lowercase())
            assignedAgent?.let { parameter("has_responsible_user", it) }
            scope.channels.forEach { parameter("kinds[]", it) }
            if (scope.channels.contains("whatsapp")) parameter("kinds[]", "personal_whatsapp")
            if (scope.additional.contains("mine")) parameter("notifiable_user_id", currentUser.tokenId().toString())
            if (scope.additional.contains("without_response")) parameter("without_response", "true")
            if (scope.additional.contains("unread")) parameter("read", "false")
            if (query != null && query.length > 2) parameter("query", query)
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        response.body<InboxesResponse>()
    })

    /**
     * Returns the cached request unless reload is true.
     */
    suspend fun byId(id: Long, reload: Boolean): LoadResult<InboxRequest> {
        // With reload set, the cache is asked for Long.MIN_VALUE, a key this class never stores
        // under, so the loader runs; the loader still fetches the real id and stores the result
        // under it.
        val cachedId = if (!reload) id else Long.MIN_VALUE
        return requestCache.getOrLoad(cachedId) {
            suspendRequest({
                val response = networkClient.get("inboxes/$id")
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<InboxRequest>()
            }) {
                // Stores the fresh copy under the real id, so later non-reload calls and
                // byIdFlow(id) find it.
                onSuccess { requestCache.put(id, it.payload) }
            }
        }
    }

    /**
     * Flow counterpart of byId; it has no reload option, so a cached entry for the id means
     * flowOrLoad is not given a reason to fetch.
     */
    fun byIdFlow(id: Long): Flow<LoadResult<InboxRequest>> =
        requestCache.flowOrLoad(id) {
            flowRequest({
                val response = networkClient.get("inboxes/$id")
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<InboxRequest>()
            }) {
                onSuccess { requestCache.put(id, it.payload) }
            }
        }

    // Snooze
    suspend fun snoozeById(
        id: Long,
        until: DateTime?,
    ): LoadResult<InboxRequest> = suspendRequest({
        // A null until is still sent, wrapped in InboxSnooze.
        val response = networkClient.post {
            url("inboxes/$id/snoozes")
            setBody(InboxSnooze(until))
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        response.body<InboxRequest>()
    }) {
        // The snooze result goes to SnoozeUpdate with the id, rather than being put straight into
        // requestCache.
        onSuccess { SnoozeUpdate(this@InboxRepository, id, it) }
    }

    // MARK: - Contacts

    suspend fun contactsByIds(ids: List<Long>): LoadResult<List<InboxContact>> {
        // An empty id list returns an empty success without touching the batch loader or the
        // network.
        if (ids.isEmpty()) return LoadResult.Success(emptyList())
        return contactBatch.asResult(ids)
    }

    /**
     * Scans only contacts already in the cache snapshot, taking the first with a matching chatId,
     * or null; it never fetches, so a contact not yet loaded by contactsByIds is not found.
     */
    fun contactByChatId(id: Long): InboxContact? =
        contactCache.snapshot().values.find { it.chatId == id }

    // Edit by id
    suspend fun editById(
        id: Long,
        body: InboxUpdateRequest,
    ): LoadResult<InboxRequest> = suspendRequest({
        // PUT sends the whole update body; the returned request replaces any cached entry for the
        // id.
        val response = networkClient.put {
            url("inboxes/$id")
            setBody(body)
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        response.body<InboxRequest>()
    }) {
        onSuccess { requestCache.put(id, it.payload) }
    }

    // Channels

    suspend fun inboxChannels(): LoadResult<List<InboxChannel>> =
        channelCache.getAllCachedOrLoad {
            // Fetching and its success handling go through inboxChannelsFetch and
            // InboxChannelsRequestConfig, both given this repository.
            suspendRequest(
                { inboxChannelsFetch(this@InboxRepository) },
                InboxChannelsRequestConfig(this@InboxRepository),
            )
        }

    suspend fun externalChatMessages(
        parameters: ChatParameters,
        ids: List<Long>,
        fullLine: Boolean,
    ): LoadResult<List<ExternalMessage>> {
        // An empty list returns early, so no request with zero ids[] values is sent.
        if (ids.isEmpty()) return LoadResult.Success(emptyList())
        // The request inside sends the full ids list.
        return messageCache.loadAllResult(ids) {
            suspendRequest({
                val response = networkClient.get(parameters.pathPrefix() + "/external_messages") {
                    // Each id becomes its own repeated "ids[]" parameter, so [3, 7] sends two
                    // values.
                    url.parameters.appendAll("ids[]", ids.map { it.toString() })
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<ExternalMessage>>>().data
            }, ExternalMessagesRequestConfig(fullLine, this@InboxRepository))
        }
    }

    /**
     * Single-message lookup that checks the cache first.
     */
    suspend fun externalMessageById(
        chatParameters: ChatParameters,
        id: Long,
    ): LoadResult<ExternalMessage?> {
        // A cache hit returns immediately with no request.
        messageCache.get(id)?.let {
            return LoadResult.Success(it)
        }
        return suspendRequest({
            val response = networkClient.get {
                url(chatParameters.pathPrefix() + "/external_messages")
                parameter("ids[]", id)
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            // An empty data list yields a null payload rather than a failure.
            response.body<DataEnvelope<List<ExternalMessage>>>().data.firstOrNull()
        }) {
            // Only non-null results are cached, so a missing message is requested again on the
            // next call.
            onSuccess { result -> result.payload?.let { messageCache.put(id, it) } }
        }
    }

    /**
     * Thread chats look messages up by threadId, and other chats by linkedId; messages without the
     * id are skipped.
     */
    suspend fun externalMessagesFor(
        parameters: ChatParameters,
        messages: List<Message>,
        fullLine: Boolean,
    ): LoadResult<List<ExternalMessage>> =
        when (parameters) {
            is ChatParameters.Thread -> externalThreadMessages(messages.mapNotNull { it.threadId }, fullLine)
            else -> externalChatMessages(parameters, messages.mapNotNull { it.linkedId }.distinct(), fullLine)
        }

    /**
     * Fetches thread external messages with no cache lookup first; its result is handled by the
     * same ExternalMessagesRequestConfig as externalChatMessages.
     */
    private suspend fun externalThreadMessages(
        ids: List<Long>,
        fullLine: Boolean,
    ): LoadResult<List<ExternalMessage>> {
        if (ids.isEmpty()) return LoadResult.Success(emptyList())
        return suspendRequest({
            val response = networkClient.get {
                url("threads/external_messages")
                // Each thread id becomes its own repeated "thread_ids[]" parameter.
                url.parameters.appendAll("thread_ids[]", ids.map { it.toString() })
            }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
            response.body<DataEnvelope<List<ExternalMessage>>>().data
        }, ExternalMessagesRequestConfig(fullLine, this@InboxRepository))
    }

    /**
     * Drops one cached message so that the next externalMessageById for that id goes back to the
     * network.
     */
    fun evictMessage(id: Long) {
        messageCache.remove(id)
    }
}
