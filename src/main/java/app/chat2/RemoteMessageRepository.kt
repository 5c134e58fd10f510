/*
 * Talks to the chat server over HTTP to fetch message history and messages by id, delete messages
 * and send them, and copies fetched messages into the local repository. The four calls that return
 * a LoadResult are built with suspendRequest, and their trailing blocks add success hooks and
 * retry rules. sendMessage picks the private create or update path, and both build their body with
 * toRequest. parentMessages builds on byIds and the user repository to turn fetched messages into
 * reply previews.
 */
package app.chat2

import co.quateto.core.model.request.AttachBody
import co.quateto.core.model.request.MessageBody
import co.quateto.core.model.request.MessageRequest
import com.belbero.model.Direction
import com.belbero.model.bootstrap.Profile
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import com.belbero.networking.LoadResult
import com.belbero.networking.applyRetryPolicy
import com.belbero.networking.suspendRequest
import app.datastore.PrimaveraDataStore
import app.user.UserRepository
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.Locale
import kotlinx.coroutines.flow.reduce

/** Server-backed message send + history fetch. */
class RemoteMessageRepository(
  private val local: LocalMessageRepository,
  private val httpClient: HttpClient,
  private val profileStore: PrimaveraDataStore<Profile>,
  private val userRepository: UserRepository,
) {

  /**
   * Posts a new message to the chat given as a query parameter. A non-success status is thrown as
   * ResponseException, so the enclosing suspendRequest sees it as a failure.
   */
  private suspend fun createMessage(message: Message) {
    val response = httpClient.post("messages") {
      url.parameters.append("chat_id", message.chatId.toString())
      setBody(message.toRequest())
    }
    if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
    response.body<Unit>()
  }

  /**
   * Works like createMessage but sends a PUT to the message's own path. It is used when the id is
   * anything other than -1.
   */
  private suspend fun updateMessage(message: Message) {
    val response = httpClient.put("messages/${message.id}") {
      url.parameters.append("chat_id", message.chatId.toString())
      setBody(message.toRequest())
    }
    if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
    response.body<Unit>()
  }

  /**
   * Fetches one page of history. A default call sends only the chat query from
   * parameters.messagesQuery() plus per=30. direction and message_id are added only when direction
   * is non-null and messageId is positive.
   */
  suspend fun messages(
    parameters: ChatParameters,
    direction: Direction? = null,
    messageId: Long = 0L,
    perPage: Int = 30,
    refresh: Boolean = false,
  ): LoadResult<List<Message>> = suspendRequest({
    val response = httpClient.get("messages") {
      val (key, value) = parameters.messagesQuery()
      url.parameters.append(key, value)
      // The enum name is sent lowercased using the default locale.
      if (direction != null) url.parameters.append("direction", direction.name.lowercase(Locale.getDefault()))
      if (messageId > 0) url.parameters.append("message_id", messageId.toString())
      url.parameters.append("per", perPage.toString())
    }
    if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
    response.body<List<Message>>()
  }) {
    // A successful page is saved locally with the same direction and anchor id that were
    // requested.
    onSuccess { result -> local.save(result.payload, direction, messageId) }
    // The retry policy is applied only when refresh is true.
    if (refresh) applyRetryPolicy()
  }

  suspend fun byIds(
    chatId: Long,
    ids: List<Long>
  ): LoadResult<List<Message>> = suspendRequest({
    val response = httpClient.get("messages") {
      url.parameters.append("chat_id", chatId.toString())
      // Each id becomes a repeated parameter. For example, ids 5 and 7 give ids[]=5&ids[]=7.
      url.parameters.appendAll("ids[]", ids.map { it.toString() })
    }
    if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
    response.body<List<Message>>()
  }) {
    // Client errors are not retried; anything else is retried after 500 ms.
    setRetryDelay { result, _ -> if (result.code in 400..499) -1L else 500L }
    onSuccess { result ->
      for (message in result.payload) {
        local.save(message)
      }
    }
  }

  /**
   * Fetch [ParentMessage] reply previews for [ids]: byIds, cache locally, resolve authors.
   * Empty when [ids] empty or the fetch fails.
   */
  suspend fun parentMessages(
    chatId: Long,
    ids: List<Long>,
  ): List<ParentMessage> {
    if (ids.isEmpty()) return emptyList()
    // A failed fetch has null data and returns an empty list, the same as an empty ids list.
    val messages = byIds(chatId, ids).data ?: return emptyList()
    // The success hook in byIds has already saved each message one by one; this saves the list as
    // a whole.
    local.save(messages)
    val userIds = messages.map { it.userId }
    // byIdsFlow may emit several lists, and reduce joins all of them into one. reduce needs at
    // least one emission.
    val users = userRepository.byIdsFlow(userIds, false).reduce { accumulated, next -> accumulated + next }
    return messages.map { message ->
      val user = users.firstOrNull { it.id == message.userId } ?: userRepository.userFromMessage(message)
      message.asParentMessage(user)
    }
  }

  /**
   * Deletes by message id only; unlike create and update, no chat_id is sent.
   */
  suspend fun removeMessage(messageId: Long): LoadResult<Unit> = suspendRequest<Unit>({
    val response = httpClient.delete("messages/$messageId")
    if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
  })

  suspend fun sendMessage(message: Message): LoadResult<Unit> = suspendRequest<Unit>({
    // An id of -1 marks a message not yet on the server, so it is created. Any other id is treated
    // as an update.
    if (message.id == -1L) createMessage(message) else updateMessage(message)
  })

  /**
   * For id > 0 the body carries only content, lightning, attaches and kind. For any other id it
   * also carries parentMessageId and uuid. An empty attachment list is sent as null.
   */
  private fun Message.toRequest(): MessageRequest =
    MessageRequest(
      message = if (id > 0) {
        MessageBody(
          content = content,
          lightning = lightning,
          attaches = attaches.map {
            AttachBody(key = it.key, name = it.name, attachType = it.attachType, size = it.size)
          }.ifEmpty { null },
          kind = kind
        )
      } else {
        MessageBody(
          content = content,
          lightning = lightning,
          parentMessageId = parentMessageId,
          uuid = uuid,
          attaches = attaches.map {
            AttachBody(key = it.key, name = it.name, attachType = it.attachType, size = it.size)
          }.ifEmpty { null },
          kind = kind
        )
      }
    )
}
