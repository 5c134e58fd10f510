/*
 * Suspend callback that, after a successful Unit result, rewrites the cached chat for chatId using
 * RemoveEditorsMapper.
 */
package app.chat2

import app.cache.flow.updateCached
import com.belbero.networking.LoadResult

internal class RemoveEditorsCoroutine(

  private val chatRepository: ChatRepository,
  private val chatId: Long,
  private val managerId: Long,

): suspend (LoadResult.Success<Unit>) -> Unit {

  override suspend fun invoke(result: LoadResult.Success<Unit>) {

    // The mapper drops managerId from the cached chat's managerIds.
    chatRepository.chatCache.updateCached(
      chatId,
      RemoveEditorsMapper(managerId),
    )
  }
}
