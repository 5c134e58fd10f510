/*
 * Backs a chat list screen: it holds a ChatsDataSource built with the host's job, forwards search
 * text to it, and exposes flows for the socket connection state and for access under the
 * restriction feature. Each chat action calls ChatRepository and maps the outcome to a
 * RequestResult. A LoadResult.Failure gives a ToastMessage with an error text, and any other
 * result gives BackAction. The data source is reset when the view model is cleared.
 */
package app.discussions

import app.chat2.ChatRepository
import app.config.AppFeatures
import app.config.AppSettings
import app.di10.ErrorMessages
import app.di2.tokenId
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.route.SocketClient
import app.ui3.BackAction
import app.ui3.ToastMessage
import co.quateto.core.misc.CounterProvider
import co.quateto.core.model.Chat
import com.belbero.networking.LoadResult
import discussions.repository.ChatsDataSource
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.map
import org.koin.core.component.inject

class DiscussionsViewModel() : TaggedCoroutineHost() {

    private val chatService by inject<ChatRepository>()
    private val coreService by inject<CounterProvider>()
    private val companyService by inject<AppSettings>()
    private val settingsService by inject<SocketClient>()

    var searchQuery: String? = null
        private set

    val discussionsState = ChatsDataSource(job)

    val companyId: Long get() = companyService.settingsService.tokenId()

    /**
     * Emits true whenever the restriction feature is off; with it on, only account id 1 gets true,
     * so id 2 gives false.
     */
    val companyAccess = companyService.accountRepository.data
        .map { !AppFeatures.isRestricted || it.id == 1L }

    val settingsState = settingsService.connectedState

    suspend fun archive(chat: Chat): RequestResult {
        val result = chatService.archiveChat(chat.id)
        if (result is LoadResult.Failure<*>) {
            return ToastMessage(ErrorMessages.chatActionError)
        }
        return BackAction
    }

    suspend fun leave(chat: Chat): RequestResult {
        val result = chatService.leaveChat(chat.id)
        if (result is LoadResult.Failure<*>) {
            return ToastMessage(ErrorMessages.chatActionError)
        }
        return BackAction
    }

    /**
     * Stores the query so searchQuery can be read back, then passes it to the data source.
     */
    fun search(query: String) {
        searchQuery = query
        discussionsState.setQuery(query)
    }

    fun reset() {
        coreService.loadCounters()
        discussionsState.setLoading(false)
    }

    suspend fun switchNotifications(chat: Chat): RequestResult {
        // NonCancellable lets the update run to completion even if the calling coroutine is
        // cancelled, so its result is still checked.
        val result = withContext(NonCancellable) {
            chatService.updateNotifications(chat.id, chat.muted)
        }
        if (result is LoadResult.Failure<*>) {
            return ToastMessage(ErrorMessages.notificationsError)
        }
        return BackAction
    }

    suspend fun switchPin(chat: Chat): RequestResult {
        val result = withContext(NonCancellable) {
            chatService.updateFavorite(chat.id, !chat.favorited)
        }
        if (result is LoadResult.Failure<*>) {
            return ToastMessage(ErrorMessages.pinError)
        }
        return BackAction
    }

    override fun onCleared() {
        discussionsState.reset()
    }
}
