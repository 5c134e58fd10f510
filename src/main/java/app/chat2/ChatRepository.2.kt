package app.chat2

import app.cache.flow.updateCached
import com.belbero.networking.LoadResult
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.post

class ChatRepository(
    private val httpClient: HttpClient,
    private val chatCache: ChatCache,
) {
    private suspend fun switchNotifications(chatId: Long, muted: Boolean, payload: LoadResult.Success<Unit>) {
        // Only the cached chat's muted flag changes here; no request is sent.
        chatCache.updateCached(chatId) { it.copy(muted = muted) }
    }

    /**
     * A POST to the chat's favs path pins it; a DELETE unpins it.
     */
    private suspend fun switchPin(chatId: Long, pinned: Boolean) {
        if (pinned) {
            httpClient.post("chats/${chatId}/favs")
        } else {
            httpClient.delete("chats/${chatId}/favs")
        }
    }
}
