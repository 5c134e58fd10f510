/*
 * Suspend callback that, on a successful Unit result, removes the captured chatId from the
 * repository's chatCache.
 */
package app.chat2

import com.belbero.networking.LoadResult

internal class DeleteDealCoroutine(

  private val chatRepository: ChatRepository,
  private val chatId: Long,

): suspend (LoadResult.Success<Unit>) -> Unit {

  override suspend fun invoke(result: LoadResult.Success<Unit>) {

    chatRepository.chatCache.remove(chatId)
  }
}
