package app.chat2

import app.calls.CallsRepository
import app.chat.model.PageRange
import app.chats.converter.DatabaseTransactions
import app.chats.entity.Invitation
import app.config.AppSettings
import app.db.dao.DownloadDao
import app.db.dao.NoteDao
import app.db.dao.ReadingDao
import app.di2.UserStore
import app.repository.EmailRepository
import app.user.UserRepository
import cache.LongKeyCache
import com.belbero.model.DataEnvelope
import com.belbero.model.call.Call
import com.belbero.model.chat.ChatParameters
import com.belbero.model.email.EmailPreview
import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import com.belbero.networking.LoadResult
import com.belbero.networking.applyRetryPolicy
import com.belbero.networking.buildDataPoint
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class MessageRepository : KoinComponent {

    internal val httpClient: HttpClient by inject()
    internal val userStore: UserStore by inject()
    internal val messageDao: DownloadDao by inject()
    private val reactionDao: NoteDao by inject()
    private val chatDao: ReadingDao by inject()
    private val database: DatabaseTransactions by inject()
    private val callsRepository: CallsRepository by inject()
    private val emailRepository: EmailRepository by inject()
    private val messageCache: LongKeyCache<Message> by inject(named<Message>())

    // Messages are read from and written to the database through the local repository.
    private val local by lazy { LocalMessageRepository(database, chatDao, messageDao, reactionDao, messageCache) }

    private val settings: AppSettings by inject()
    private val userRepository: UserRepository by inject()

    /**
     * The server side of messages (send, edit, history), over the same local repository.
     */
    fun messageService(): RemoteMessageRepository =
        RemoteMessageRepository(local, httpClient, settings.profileService, userRepository)

    suspend fun addReaction(messageId: Long, reaction: String): LoadResult<Unit> =
        suspendRequest<Unit>({
            val response = httpClient.post("messages/$messageId/reactions") { parameter("code", reaction) }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        }) {
            onSuccess {
                // The reaction is stored locally only after the server accepts it, under whoever
                // is the current user when the response arrives.
                addReactionLocally(messageId, reaction, userStore.value.id)
            }
        }

    suspend fun removeReaction(messageId: Long, reaction: String): LoadResult<Unit> =
        suspendRequest<Unit>({
            val response = httpClient.delete("messages/$messageId/reactions") { parameter("code", reaction) }
            if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        }) {
            onSuccess { removeReactionRequest(messageId, reaction) }
        }

    suspend fun addReactionLocally(messageId: Long, reaction: String, userId: Long) {
        reactionDao.insert(Invitation(userId, messageId, DateTime.now(), reaction))
    }

    /**
     * Drops the user's reaction with this code from the stored message.
     */
    suspend fun setReaction(messageId: Long, reaction: String, userId: Long) {
        reactionDao.updateNote(messageId, reaction, userId)
    }

    fun alignedLastReadMessageId(chatId: Long): Flow<Long?> {
        val unreadMeta = chatDao.observeReadingStat(chatId)
            .map { it ?: PageRange() }
            // Only pass on metadata that is consistent: nothing unread, or unread with a known last read message
            .filter { it.offset == 0 || it.offset > 0 && it.from != null }
        // An unread count above zero with no last read id is dropped rather than sent on as null,
        // so collectors keep the previous value until the data is consistent again. Null still
        // comes through when nothing is unread.
        return unreadMeta.map { it.from }
    }

    suspend fun calls(forceRefresh: Boolean): LoadResult<List<Call>> =
        suspendRequest<List<Call>>({ getList("calls") }) {
            // Saving runs only on success, so a failed load leaves previously stored calls
            // untouched.
            onSuccess { callsRepository.saveCalls(it.data) }
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    suspend fun chatCalls(chatId: Long, forceRefresh: Boolean): LoadResult<List<Call>> =
        suspendRequest<List<Call>>({ getList("chats/$chatId/calls") }) {
            onSuccess { callsRepository.saveCalls(it.data) }
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    suspend fun emails(forceRefresh: Boolean): LoadResult<List<EmailPreview>> =
        suspendRequest<List<EmailPreview>>({ getList("emails") }) {
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    suspend fun chatEmails(chatId: Long, forceRefresh: Boolean): LoadResult<List<EmailPreview>> =
        suspendRequest<List<EmailPreview>>({ getList("chats/$chatId/emails") }) {
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    /**
     * The calls linked to these messages: in a thread by the messages' thread ids, in any other
     * chat by their linked ids under the chat's path. Messages with no such id ask for nothing.
     */
    suspend fun calls(parameters: ChatParameters, messages: List<Message>, forceRefresh: Boolean): LoadResult<List<Call>> =
        suspendRequest<List<Call>>({ getLinkedList("calls", parameters, messages) }) {
            onSuccess { callsRepository.saveCalls(it.data) }
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    /**
     * The e-mails linked to these messages, found as for [calls].
     */
    suspend fun emails(parameters: ChatParameters, messages: List<Message>, forceRefresh: Boolean): LoadResult<List<EmailPreview>> =
        suspendRequest<List<EmailPreview>>({ getLinkedList("emails", parameters, messages) }) {
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    // Each id becomes its own repeated parameter, so [3, 7] sends ids[]=3&ids[]=7. With no ids
    // the list is empty and no request is made.
    private suspend inline fun <reified T> getLinkedList(table: String, parameters: ChatParameters, messages: List<Message>): List<T> {
        val thread = parameters is ChatParameters.Thread
        val ids = messages.mapNotNull { if (thread) it.threadId else it.linkedId }.distinct()
        if (ids.isEmpty()) return emptyList()
        val response = httpClient.get(if (thread) "threads/$table" else parameters.pathPrefix() + "/" + table) {
            url.parameters.appendAll(if (thread) "thread_ids[]" else "ids[]", ids.map { it.toString() })
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        return response.body<DataEnvelope<List<T>>>().data
    }

    // The list comes in the data envelope, as for threads. A non-success status is thrown, so the
    // request counts as a failure instead of reading the list from the error body.
    private suspend inline fun <reified T> getList(path: String): List<T> {
        val response = httpClient.get(path)
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        return response.body<DataEnvelope<List<T>>>().data
    }

    // A data point per load: it keeps its result for a few seconds, so a shared one would give a
    // stale message to a read that follows a change.
    fun messageDataPoint() = buildDataPoint<Long, Message>(httpClient) {
        loader = { id: Long, client: HttpClient ->
            val builder = HttpRequestBuilder()
            builder.url("messages/$id")
            builder.method = HttpMethod.Get
            val response = HttpStatement(builder, client).execute()
            // A non-success status is turned into an exception so the data point counts it as a
            // failure instead of reading a Message from the error body.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Message>()
        }
        // The fetched message is stored (cache and database), so later reads need no request.
        onSuccess = { result ->
            local.save(result.data)
        }
    }

    /**
     * Loads the message from the server and stores it.
     */
    suspend fun fetchMessage(messageId: Long): LoadResult<Message> = messageDataPoint().asResult(messageId)

    /**
     * The stored message, or the one the server gives when it is not stored yet; a failed load
     * throws its error.
     */
    suspend fun getMessage(messageId: Long): Message {
        local.message(messageId)?.let { return it }
        return when (val result = fetchMessage(messageId)) {
            is LoadResult.Success -> result.payload
            is LoadResult.Failure -> throw result.error
            is LoadResult.Loading -> throw IllegalStateException("Message $messageId is still loading")
        }
    }

    /**
     * Drops the stored message, so the next read loads its new state from the server.
     */
    suspend fun removeMessage(messageId: Long) {
        local.remove(messageId)
    }

    /**
     * The reply previews of these parent messages: first those stored locally, then, when some
     * are not stored, those the server gives for the rest.
     */
    fun parentMessages(chatId: Long, ids: List<Long>): Flow<List<ParentMessage>> = flow {
        val stored = local.parentMessages(ids)
        emit(stored)
        val missing = ids - stored.map { it.id }.toSet()
        if (missing.isNotEmpty()) emit(messageService().parentMessages(chatId, missing))
    }

    /**
     * The calls of these ids in the chat of [parameters]: as [calls] for messages, by the ids alone.
     */
    @JvmName("callsByIds")
    suspend fun calls(parameters: ChatParameters, ids: List<Long>, forceRefresh: Boolean): LoadResult<List<Call>> =
        suspendRequest<List<Call>>({ getIdList("calls", parameters, ids) }) {
            onSuccess { callsRepository.saveCalls(it.data) }
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    /**
     * The e-mails of these ids in the chat of [parameters].
     */
    suspend fun chatEmails(parameters: ChatParameters, ids: List<Long>, forceRefresh: Boolean): LoadResult<List<EmailPreview>> =
        suspendRequest<List<EmailPreview>>({ getIdList("emails", parameters, ids) }) {
            if (forceRefresh) {
                applyRetryPolicy()
            }
        }

    // As getLinkedList for ids already known; with no ids no request is made.
    private suspend inline fun <reified T> getIdList(table: String, parameters: ChatParameters, ids: List<Long>): List<T> {
        if (ids.isEmpty()) return emptyList()
        val response = httpClient.get(parameters.pathPrefix() + "/" + table) {
            url.parameters.appendAll("ids[]", ids.map { it.toString() })
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
        return response.body<DataEnvelope<List<T>>>().data
    }

    /**
     * The attachment [attachId] with its message's text, from the messages held in memory; null
     * when none of them carries it.
     */
    fun findAttachWithText(attachId: Long): com.belbero.model.attachment.AttachWithText? =
        messageCache.snapshot().values.firstNotNullOfOrNull { message ->
            message.attaches.firstOrNull { it.id == attachId }
                ?.let { com.belbero.model.attachment.AttachWithText(it, message.content) }
        }
}
