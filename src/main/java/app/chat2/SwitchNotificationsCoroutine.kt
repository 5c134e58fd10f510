/*
 * Sends one request to the chat's relative mutes path through the repository's apiClient, choosing
 * the HTTP method from enabled.
 */
package app.chat2

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

internal class SwitchNotificationsCoroutine(

  private val chatRepository: ChatRepository,
  private val enabled: Boolean,
  private val chatId: Long,

): suspend () -> Unit {

  override suspend fun invoke() {

    // Enabling notifications sends DELETE to remove the mute and disabling sends POST to create
    // one, matching MuteMapper's muted = !enabled.
    if (enabled) {

      val request = HttpRequestBuilder()
      request.url("chats/$chatId/mutes")
      request.method = HttpMethod.Delete
      HttpStatement(request, chatRepository.apiClient).execute()

    } else {

      val request = HttpRequestBuilder()
      request.url("chats/$chatId/mutes")
      request.method = HttpMethod.Post
      HttpStatement(request, chatRepository.apiClient).execute()
    }
  }
}
