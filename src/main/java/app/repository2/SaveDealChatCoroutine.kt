package app.repository2

import co.quateto.core.model.Chat
import com.belbero.networking.LoadResult

/**
 * Writes the chat carried by a successful [response] to the chat cache.
 */
suspend fun saveDealChatCoroutine(repository: ProductRepository, response: LoadResult.Success<Chat>) {
    // A Success result always carries a payload, so no null check is needed.
    val chat = response.payload
    repository.cache.cacheChat(chat)
}
