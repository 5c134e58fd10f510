/*
 * Suspend callback that hands the Chat payload of a successful LoadResult to
 * ChatRepository.cacheChat.
 */
package app.chat2

import co.quateto.core.model.Chat
import com.belbero.networking.LoadResult

internal class CreateDealCoroutine(

  private val chatRepository: ChatRepository,

): suspend (LoadResult.Success<Chat>) -> Unit {

  override suspend fun invoke(result: LoadResult.Success<Chat>) {

    chatRepository.cacheChat(result.payload)
  }
}
