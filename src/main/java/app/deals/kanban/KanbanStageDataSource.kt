/*
 * Holds one kanban stage's deals in a local list, pages them from the server and renders them as
 * an amount card followed by the sorted deal items. Paging continues from the last shown deal,
 * using its favourite flag, last message date and id, the same keys the local sort uses. Socket
 * notifications change the list in place: read events clear unread counts, chat deletion removes a
 * deal, a new message refetches its chat, and other chat, member or responsible events re-check
 * the chat against the current filter and query. Each change ends in render, which swaps the shown
 * items and sets loadingState, while adjustDealsMeta keeps the stage totals in step without
 * refetching them.
 */
package app.deals.kanban

import app.chat2.ChatRepository
import app.config.AppSettings
import app.coroutines.cancelTagged
import app.coroutines.launchTagged
import app.deals.list.DealItem
import app.ui.awaitFirst
import app.funnel.AmountItem
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.parcel.ListState
import app.route.SocketClient
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.ChatReadEvent
import co.quateto.core.model.DealResponsibleEvent
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.MemberEvent
import co.quateto.core.model.MemberKickMeEvent
import co.quateto.core.model.MessageEvent
import co.quateto.core.model.MessageReadByAllEvent
import co.quateto.core.model.NotificationEvent
import co.quateto.core.model.crm.Deal
import co.quateto.core.model.crm.DealsMeta
import co.quateto.deals.repository.FunnelFilter
import com.belbero.networking.LoadResult
import com.belbero.model.properties.PropertyValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.inject

/**
 * Threshold 20 also serves as the page size sent to the server as limit.
 */
internal class KanbanStageDataSource(
    private val stageId: Long,
    private val filterFlow: Flow<FunnelFilter>,
    private val searchQuery: MutableStateFlow<String?>,
    parentJob: Job,
) : ListDataSource<DecoratedItem<*>>(threshold = 20, job = parentJob) {

    private val notificationBus: SocketClient by inject()
    private val dealsApi: KanbanRepository by inject()
    private val dealRepository: ChatRepository by inject()
    private val profileSource: AppSettings by inject()

    /**
     * The list that buildItems renders from; it is mutated inside operation blocks and read under
     * mutex in reloadDeal.
     */
    private val deals = mutableListOf<Deal>()
    /**
     * Starts at zero deals costing 0.0 until loadItems gets the server's totals; local changes
     * then shift it through adjustDealsMeta.
     */
    private val dealsMetaState = MutableStateFlow(DealsMeta(0, 0.0))

    /** Favourites first, then the newest message date, then the highest id. */
    private val dealComparator: Comparator<Deal> = compareByDescending<Deal> { it.favorite }
        .thenByDescending { it.lastMessageAt }
        .thenByDescending { it.id }

    val loadingState = MutableStateFlow(ListState.LOADING)

    init {
        // Events are handled in listScope, so they stop together with the list's job.
        notificationBus.listenOn(listScope) { event: NotificationEvent ->
            when {
                event is ChatReadEvent && event.userId == selfId() -> {
                    markDealAsRead(event.chatId)
                }

                event is MessageReadByAllEvent && event.userId == selfId() -> {
                    markDealAsRead(event.chatId)
                }

                event is DeleteEvent && event.key == EventKey.CHAT_DELETE -> {
                    deleteDeal(event.entityId)
                }

                event is MessageEvent && event.key == EventKey.MESSAGE_CREATED -> {
                    reloadDeal(event.payload.chatId)
                }

                else -> {
                    // A kick event carries only a chat id, so its chat is read from the
                    // repository; any event that yields no chat is ignored.
                    val trackable = when (event) {
                        is ChatEvent -> event.trackable
                        is MemberEvent -> event.context
                        is MemberKickMeEvent -> dealRepository.getChat(event.chatId).data
                        is DealResponsibleEvent -> event.chat
                        else -> null
                    } ?: return@listenOn
                    // Cancels a reloadDeal fetch still running for this deal under the same tag,
                    // so its older result cannot overwrite the chat from this event.
                    listScope.cancelTagged("deal:${trackable.id}")
                    updateDeal(trackable)
                }
            }
        }
    }

    /**
     * Stops the base class's current work before switching state: true gives LOADING, false gives
     * REFRESH_LOADING.
     */
    fun setRefreshing(refreshing: Boolean) {
        super.stop()
        loadingState.value = if (refreshing) ListState.LOADING else ListState.REFRESH_LOADING
    }

    override fun loadNext() = loadOperation(context = createLockBackwardContext()) {
        // The cursor comes from the last deal item shown, so a list holding only the amount card,
        // or no items, sends a null cursor.
        val lastItem = items.lastOrNull { it is DealItem } as? DealItem
        val lastDeal = lastItem?.deal
        val filter = filterFlow.awaitFirst()
        val query = searchQuery.value
        val result = dealsApi.fetchDealsByStage(
            stageId = stageId,
            query = query,
            filter = filter,
            cursorId = lastDeal?.id,
            cursorFavorite = lastDeal?.favorite,
            cursorLastMessageAt = lastDeal?.lastMessageAt,
            limit = threshold,
        )
        // A failed page leaves deals and loadingState unchanged.
        if (result is LoadResult.Success) {
            deals.addAll(result.payload)
            render(this)
        }
    }

    override fun loadItems() = loadOperation(context = createLockBackwardContext()) {
        val filter = filterFlow.awaitFirst()
        val query = searchQuery.value
        // Totals are fetched before the deals so that render builds the amount card from fresh
        // numbers; a failed fetch keeps the old totals.
        val metaResult = dealsApi.fetchDealsMetaByStage(
            stageId = stageId,
            query = query,
            filter = filter,
        )
        if (metaResult is LoadResult.Success) {
            dealsMetaState.value = metaResult.payload
        }
        val result = dealsApi.fetchDealsByStage(
            stageId = stageId,
            query = query,
            filter = filter,
            cursorId = null,
            cursorFavorite = null,
            cursorLastMessageAt = null,
            limit = threshold,
        )
        if (result is LoadResult.Success) {
            // Deals are replaced only on success; after a failure the state follows whatever deals
            // are still held.
            deals.clear()
            deals.addAll(result.payload)
            render(this)
        } else {
            loadingState.value = if (deals.isEmpty()) ListState.EMPTY else ListState.LIST
        }
        setPredicate { _, _ -> true }
    }

    /**
     * The stage's amount card followed by its deals, sorted locally.
     */
    private suspend fun buildItems(): List<DecoratedItem<*>> {
        val meta = dealsMetaState.awaitFirst()
        // With no deals the amount card is dropped as well, even when the totals say otherwise.
        if (deals.isEmpty()) {
            return emptyList()
        }
        // Sorting happens here because pages and updateDeal both append at the end of the list.
        deals.sortWith(dealComparator)
        return listOf(
            AmountItem(stageId, meta.dealsCost, meta.dealsCount)
                .setBottomOffset(8)
        ) + DealItem.createKanbanItems(deals, searchQuery.value)
    }

    /**
     * Returns false when the deal is not loaded, which lets markDealAsRead skip an unneeded
     * render.
     */
    private fun markDealReadLocally(dealId: Long): Boolean {
        val index = deals.indexOfFirst { it.id == dealId }
        if (index == -1) return false
        val deal = deals[index]
        deals[index] = deal.copy(unreadMessagesCount = 0)
        return true
    }

    private fun deleteDeal(dealId: Long) = operation {
        // Unknown ids are ignored, so the totals are adjusted only for deals that were actually
        // held.
        val deal = deals.firstOrNull { it.id == dealId } ?: return@operation
        deals.remove(deal)
        adjustDealsMeta(deal, null)
        render(this)
    }

    private fun markDealAsRead(dealId: Long) = operation {
        if (markDealReadLocally(dealId)) {
            render(this)
        }
    }

    /** Decides whether the chat still belongs to this stage under the current filter and query. */
    private suspend fun matchesFilter(chat: Chat): Boolean {
        val filter = filterFlow.awaitFirst()
        val query = searchQuery.value
        // Checks run from cheapest to costliest: stage, deal state, responsible users, tags, then
        // the text query.
        if (chat.dealStageId != stageId) return false
        if (filter.state != chat.dealState) return false
        if (filter.participants.isNotEmpty()) {
            // A chat with null responsibleUserIds never matches a non-empty participant filter.
            val match = filter.participants.any { p -> chat.responsibleUserIds?.contains(p.id) == true }
            if (!match) return false
        }
        // As the server's filter: a chat matches picked tags when one of its tag properties holds
        // one of them.
        val tagIds = filter.tags.values.flatten()
        if (tagIds.isNotEmpty()) {
            val match = chat.properties.orEmpty().any { p -> p is PropertyValue.MultiSelect && p.value.any { it in tagIds } }
            if (!match) return false
        }
        if (!query.isNullOrEmpty()) {
            // The query matches the chat name or clients title, case-insensitively; a null clients
            // title is treated as empty.
            val match = chat.name.contains(query, ignoreCase = true) || chat.clientsTitle.orEmpty().contains(query, ignoreCase = true)
            if (!match) return false
        }
        return true
    }

    private fun adjustDealsMeta(oldDeal: Deal?, newDeal: Deal?) {
        // Replacing a deal costing 100.0 with one costing 150.0 gives count +0 and cost +50.0;
        // removing it (newDeal null) gives count -1 and cost -100.0.
        val countDiff = (if (oldDeal != null) -1 else 0) + (if (newDeal != null) 1 else 0)
        val costDiff = (-(oldDeal?.dealCost ?: 0.0)) + (newDeal?.dealCost ?: 0.0)
        val current = dealsMetaState.value
        dealsMetaState.value = current.copy(
            dealsCount = current.dealsCount + countDiff,
            dealsCost = current.dealsCost + costDiff,
        )
    }

    /**
     * With cancelIfActive = false, a repeated message for one deal leaves the fetch already running
     * for it instead of cancelling it.
     */
    private fun reloadDeal(dealId: Long) = listScope.launchTagged("deal:$dealId", cancelIfActive = false) {
        // Only deals already in the list are refetched, so a message never brings a new deal into
        // this stage by itself.
        val isDealInList = mutex.withLock {
            deals.any { it.id == dealId }
        }
        if (!isDealInList) {
            return@launchTagged
        }
        val itemResult = dealRepository.fetchChat(dealId)
        if (itemResult is LoadResult.Success) {
            updateDeal(itemResult.payload)
        }
    }

    private suspend fun render(scope: ItemScope<DecoratedItem<*>>) {
        val oldItems = scope.items
        val newItems = buildItems()
        // An empty old list gets an insert at 0, an equal list gets an empty operation, an empty
        // new list clears, and anything else replaces all old items starting from the first.
        val operation = when {
            oldItems.isEmpty() -> Operation.insert(newItems, 0)
            oldItems == newItems -> Operation.empty()
            newItems.isEmpty() -> Operation.clear()
            else -> Operation.replace(newItems, oldItems.first(), oldItems.size)
        }
        scope.append(operation)
        loadingState.value = if (newItems.isEmpty()) {
            ListState.EMPTY
        } else {
            ListState.LIST
        }
    }

    private suspend fun selfId(): Long {
        // Read again for each event instead of being cached.
        return profileSource.profileService.readCurrent().id
    }

    private fun updateDeal(chat: Chat) = listScope.launch {
        // The filter check suspends on the filter flow, so it runs before entering the operation
        // block.
        val updatedDeal = if (matchesFilter(chat)) {
            Deal.fromChat(chat)
        } else {
            null
        }
        operation {
            val oldDeal = deals.firstOrNull { it.id == chat.id }
            if (oldDeal != null) {
                // Removes every entry with this id, so duplicates from overlapping pages go too.
                deals.removeAll { it.id == oldDeal.id }
            }
            if (updatedDeal != null) {
                deals.add(updatedDeal)
            }
            // A chat that neither was held nor matches now changes nothing and skips the render.
            if (updatedDeal == null && oldDeal == null) {
                return@operation
            }
            // A chat moved to another stage counts as a removal (count -1, its cost subtracted);
            // one that newly matches counts as an addition.
            adjustDealsMeta(oldDeal, updatedDeal)
            render(this)
        }
    }

}
