/*
 * Supplies the chat list for a chat picker: it fetches up to 50 chats for the current search
 * query, filters them by the requested subtype and turns them into selectable list items. A
 * coroutine launched at construction preloads sales funnels for deal or unrestricted pickers and
 * then completes a deferred. fetchRemote awaits that deferred, so funnel loading has finished
 * before a fetch starts. Rows read multi-select state from selectionEnabled through isMultiSelect.
 */
package app.select.chats

import android.content.Context
import app.chat2.ChatRepository
import app.di2.IdTokenStore
import app.di2.tokenId
import app.items3.DecoratedItem
import app.items3.Decorations
import app.repository2.FunnelRepository
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.model.SubTypeChat
import com.belbero.networking.LoadResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import ui.select.SelectableItem
import ui.select.SelectionStore

internal class SelectChatsDataSource(
    private val subType: SubTypeChat?,
    parentJob: Job,
) : SelectionStore<Chat>(parentJob) {

    var selectionEnabled: Boolean = false

    private val chatRepository: ChatRepository by inject()
    private val context: Context by inject()
    private val onlineProvider: OnlineProvider by inject()
    private val stageRepository: FunnelRepository by inject()
    private val permissionsHelper: IdTokenStore by inject()

    /**
     * Completed once by the init coroutine and then stays complete, so only fetches that start
     * before preloading finishes actually wait.
     */
    private val initialLoadChannel = CompletableDeferred<Unit>()
    private val sessionId = permissionsHelper.tokenId()

    init {
        // Pre-load Sales Funnels asynchronously
        listScope.launch {
            // A null subType means all chats, which may include deal chats, so funnels are loaded
            // in that case too.
            if (subType == SubTypeChat.DEAL || subType == null) {
                stageRepository.funnels()
            }
            initialLoadChannel.complete(Unit)
        }
    }


    override suspend fun mapToItems(list: List<Chat>): List<DecoratedItem<*>> {
        // The item factory is chosen once per call. Deal chats get a DealChatItem with their
        // stage, which is looked up only when dealStageId is set. Every other chat gets a ChatItem
        // with a divider inset 72dp and its online state.
        val creator: (Chat) -> SelectableItem<Chat> = if (subType == SubTypeChat.DEAL) {
            { chat ->
                val stage = chat.dealStageId?.let { stageRepository.findStageById(it) }
                DealChatItem.create(chat, stage, isMultiSelect, query.value, context, Decorations(divider = true))
            }
        } else {
            { chat ->
                ChatItem.create(chat, isMultiSelect, query.value, context,
                    Decorations(divider = true, dividerLeftOffsetDp = 72), sessionId, onlineProvider
                )
            }
        }
        val items = list.map(creator)
        // The last item loses the divider set above and gets a shadow instead. An empty list is
        // returned unchanged.
        items.lastOrNull()?.decorations = Decorations(bottomShadow = true, bottomOffsetsDp = 16)
        return items
    }

    override suspend fun fetchRemote(list: List<DecoratedItem<*>>): LoadResult<List<Chat>> {
        // Wait until the initial funnel loading has finished
        initialLoadChannel.await()
        // An empty query is sent as null, so the repository gets no search term.
        val query = query.value.takeIf { it.isNotEmpty() }
        // Each result kind is rebuilt with its chats filtered. On Failure and Loading, a null data
        // list stays null. Blank messages become null.
        return when (val result = chatRepository.fetchChats(limit = 50, subType = subType, query = query)) {
            is LoadResult.Success -> LoadResult.Success(
                filterChats(result.payload),
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Failure -> LoadResult.Failure(
                result.error,
                result.data?.let { filterChats(it) },
                result.apiErrors,
                result.code,
                result.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Loading -> LoadResult.Loading(result.data?.let { filterChats(it) })
        }
    }

    override val isMultiSelect: Boolean
        get() = selectionEnabled

    /**
     * For example, with a null subType, a chat whose permissions are null or lack write access is
     * dropped.
     */
    private fun filterChats(chats: List<Chat>): List<Chat> {
        return when (subType) {
            // Exclude channels
            SubTypeChat.DISCUSSION -> chats.filter { !it.channel }
            SubTypeChat.DEAL -> chats
            // Keep only chats the user can write to
            else -> chats.filter { it.permissions?.write == true }
        }
    }
}
