/*
 * Loads chat threads and their related calls, chats, emails and messages from HTTP endpoints, and
 * returns each outcome as a LoadResult. Every network method follows one pattern. The request runs
 * inside suspendRequest, and a non-success status is thrown as a ResponseException so that
 * suspendRequest reports a failure. The configuration block then adds success hooks and, when
 * forceRefresh is set, the retry policy. Successful thread, call and chat responses are written to
 * local stores, and byId reads the local thread store before it goes to the network.
 */
package app.chat2

import app.calls.CallsRepository
import app.db.dao.HistoryDao
import app.mapper.ThreadMapper
import app.params.addCollectionToRequest
import app.params.addNonNullToRequest
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatThreadsResponse
import co.quateto.core.model.ExtendedThread
import co.quateto.core.model.Thread
import com.belbero.model.DataEnvelope
import com.belbero.model.call.Call
import com.belbero.model.email.EmailPreview
import com.belbero.model.message.Message
import com.belbero.networking.LoadResult
import com.belbero.networking.applyRetryPolicy
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ThreadRepository: KoinComponent {

  private val messageApi by inject<MessageRepository>()
  private val chatApi by inject<ChatRepository>()
  private val chatStore by inject<CallsRepository>()
  /**
   * HistoryDao holds the local thread cache: byId reads from it and syncThread writes to it.
   */
  private val threadApi by inject<HistoryDao>()
  private val httpClient by inject<HttpClient>()

  suspend fun byId(id: Long, forceRefresh: Boolean): LoadResult<Thread> {
    // -1 is treated as an absent id and fails at once, with neither a database nor a network
    // lookup.
    if (id == -1L) {
      return LoadResult.Failure(IllegalArgumentException())
    }

    // Locally stored threads are returned without a network request
    val entity = threadApi.findHistory(id)
    // forceRefresh does not skip this lookup; it only affects the network request below.
    if (entity != null) {
      return LoadResult.Success(ThreadMapper.toModel(entity))
    }

    return suspendRequest({
      val response = httpClient.get("threads/$id")
      if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
      }
      response.body<DataEnvelope<Thread>>().data
    }) {
      // A thread fetched from the network is stored locally, so the next byId for the same id is
      // served from the database.
      onSuccess { result ->
        syncThread(result.data)
      }
      if (forceRefresh) {
        applyRetryPolicy()
      }
    }
  }

  suspend fun calls(ids: List<Long>, forceRefresh: Boolean): LoadResult<List<Call>> {
    return suspendRequest({
      val response = httpClient.get("threads/calls") {
        addCollectionToRequest("thread_ids[]", ids)
      }
      if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
      }
      response.body<DataEnvelope<List<Call>>>().data
    }) {
      if (forceRefresh) {
        applyRetryPolicy()
      }
      onSuccess { result ->
        chatStore.saveCalls(result.data)
      }
    }
  }

  suspend fun chats(ids: List<Long>, forceRefresh: Boolean = false): LoadResult<List<Chat>> {
    // -1 marks a missing id and is never requested
    val uniqueIds = ids.toSet().minus(-1L).takeIf { it.isNotEmpty() } ?: return LoadResult.Success(emptyList())
    return suspendRequest({
      val response = httpClient.get("chats") {
        addCollectionToRequest("thread_ids[]", uniqueIds)
      }
      if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
      }
      response.body<ChatThreadsResponse>().chats
    }) {
      onSuccess { result ->
        chatApi.saveChats(result.data)
      }
      if (forceRefresh) {
        applyRetryPolicy()
      }
    }
  }

  suspend fun createThread(messageId: Long): LoadResult<Thread> {
    return suspendRequest({
      val response = httpClient.post("messages/$messageId/thread")
      if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
      }
      response.body<DataEnvelope<Thread>>().data
    }) {
      onSuccess { result ->
        syncThread(result.data)
      }
    }
  }

  /**
   * Unlike calls and chats, fetched email previews are returned without being saved.
   */
  suspend fun emails(ids: List<Long>, forceRefresh: Boolean): LoadResult<List<EmailPreview>> {
    return suspendRequest({
      val response = httpClient.get("threads/emails") {
        addCollectionToRequest("thread_ids[]", ids)
      }
      if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
      }
      response.body<DataEnvelope<List<EmailPreview>>>().data
    }) {
      if (forceRefresh) {
        applyRetryPolicy()
      }
    }
  }

  suspend fun extended(
    limit: Int,
    cursorId: Long = -1,
    cursorUpdatedAt: DateTime? = null,
    unread: Boolean? = null
  ): LoadResult<List<ExtendedThread>> {
    return suspendRequest({
      val response = httpClient.get("extended_threads") {
        // Cursor parameters are sent only when the id is positive and the timestamp is present, so
        // the default cursorId of -1 requests the first page.
        if (cursorId > 0L && cursorUpdatedAt != null) {
          parameter("cursor[id]", cursorId)
          parameter("cursor[updated_at]", cursorUpdatedAt.toString())
        }

        addNonNullToRequest("unread", unread)
        parameter("limit", limit)
      }
      if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
      }
      response.body<DataEnvelope<List<ExtendedThread>>>().data
    }) {
      // The destructured value is the list of extended threads, and the chat embedded in each one
      // is saved through ChatRepository.
      onSuccess { (result) ->
        val chatsFromThreads = result.map { it.chat }
        chatApi.saveChats(chatsFromThreads)
      }
    }
  }

  /**
   * Retrieve the related [Chat] for a given [thread] via [ChatRepository].
   */
  suspend fun threadChat(thread: Thread, forceRefresh: Boolean = false): LoadResult<Chat> {
    return chatApi.fetchChat(thread.messageChatId, forceRefresh)
  }

  /**
   * Retrieve the parent [Message] that initiated this [thread].
   *
   * The parent message is resolved via [MessageRepository]. If no message is
   * found, a failure result is returned.
   */
  suspend fun parentThreadMessage(thread: Thread, forceRefresh: Boolean = false): LoadResult<Message> {
    // Only the data of the fetchMessage result is used. When it is null, the outcome becomes a
    // Failure with a bare IllegalArgumentException, and any error held by that result is not
    // passed on.
    val message = messageApi
      .fetchMessage(thread.messageId)
      .data ?: return LoadResult.Failure(IllegalArgumentException())
    return LoadResult.Success(message)
  }

  /**
   * Called after byId and createThread succeed; the thread is mapped to its database entity and
   * handed to insertIfAbsent.
   */
  suspend fun syncThread(thread: Thread) {
    threadApi.insertIfAbsent(ThreadMapper.toEntity(thread))
  }

}
