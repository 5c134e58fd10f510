package app.chat2

import app.calls.CallsRepository
import app.chat.model.UnreadMeta
import app.db.dao.ChatDao
import app.db.dao.MessageDao
import app.db.dao.ReactionDao
import app.email.EmailRepository
import app.user.UserRepository
import com.belbero.model.call.Call
import com.belbero.model.email.EmailPreview
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import com.belbero.networking.dataPoint
import com.belbero.networking.forceRefresh
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MessageRepository : KoinComponent {

    private val httpClient: HttpClient by inject()
    private val userRepository: UserRepository by inject()
    private val messageDao: MessageDao by inject()
    private val reactionDao: ReactionDao by inject()
    private val chatDao: ChatDao by inject()
    private val callsRepository: CallsRepository by inject()
    private val emailRepository: EmailRepository by inject()
    private val messageCache: MessageCache by inject()

    suspend fun addReaction(messageId: Long, reaction: String): LoadResult<Unit> =
        suspendRequest<Unit>("messages/$messageId/reactions") {
            onSuccess {
                // The reaction is stored locally only after the server accepts it, under whoever
                // is the current user when the response arrives.
                storeReaction(messageId, reaction, userRepository.currentUser.value.id)
            }
        }

    private suspend fun storeReaction(messageId: Long, reaction: String, userId: Long) {
        reactionDao.insert(messageId, reaction, userId)
    }

    fun alignedLastReadMessageId(chatId: Long): Flow<Long?> {
        val unreadMeta = chatDao.unreadMeta(chatId)
            .map { it ?: UnreadMeta() }
            // Only pass on metadata that is consistent: nothing unread, or unread with a known last read message
            .filter { it.count == 0 || it.count > 0 && it.lastReadMessageId != null }
        // An unread count above zero with no last read id is dropped rather than sent on as null,
        // so collectors keep the previous value until the data is consistent again. Null still
        // comes through when nothing is unread.
        return unreadMeta.map { it.lastReadMessageId }
    }

    suspend fun calls(forceRefresh: Boolean): LoadResult<List<Call>> =
        suspendRequest<List<Call>>("calls") {
            // Saving runs only on success, so a failed load leaves previously stored calls
            // untouched.
            onSuccess { callsRepository.saveCalls(it.data) }
            if (forceRefresh) {
                forceRefresh()
            }
        }

    suspend fun chatCalls(chatId: Long, forceRefresh: Boolean): LoadResult<List<Call>> =
        suspendRequest<List<Call>>("chats/$chatId/calls") {
            onSuccess { callsRepository.saveCalls(it.data) }
            if (forceRefresh) {
                forceRefresh()
            }
        }

    suspend fun emails(forceRefresh: Boolean): LoadResult<List<EmailPreview>> =
        suspendRequest<List<EmailPreview>>("emails") {
            if (forceRefresh) {
                forceRefresh()
            }
        }

    suspend fun chatEmails(chatId: Long, forceRefresh: Boolean): LoadResult<List<EmailPreview>> =
        suspendRequest<List<EmailPreview>>("chats/$chatId/emails") {
            if (forceRefresh) {
                forceRefresh()
            }
        }

    fun messageDataPoint(messageId: Long) = dataPoint<Long, Message>(messageId) {
        fetch { id: Long, client: HttpClient ->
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
        onSuccess { result ->
            messageCache.put(result.data.id, result.data)
        }
    }
}
