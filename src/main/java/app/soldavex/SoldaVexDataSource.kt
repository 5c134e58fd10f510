/*
 * Keeps a paged list of deal chats for one organization, client or customer item, and renders it
 * into list items. Loading first shows chats cached by the chat repository, then replaces them
 * with the first page from the HTTP endpoint; later pages are appended. Socket events add, update
 * or remove chats in the same backing list. Every change goes through render, which re-sorts the
 * chats, builds deal items with all funnel stages, emits one list operation and updates the public
 * state.
 */
package app.soldavex

import app.chat2.ChatRepository
import app.deals.list.DealItem
import app.items3.DecoratedItem
import app.items3.ListDataSource
import app.items3.Operation
import app.parcel.ListState
import app.repository2.FunnelRepository
import app.route.SocketClient
import co.quateto.core.model.Chat
import co.quateto.core.model.ChatEvent
import co.quateto.core.model.DealResponsibleEvent
import co.quateto.core.model.DeleteEvent
import co.quateto.core.model.EventKey
import co.quateto.core.model.crm.Stage
import com.belbero.model.DataEnvelope
import com.belbero.model.properties.EntityType
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.component.inject

class SoldaVexDataSource(
    private val entityId: Long,
    private val entityType: EntityType,
    parentJob: Job,
) : ListDataSource<DecoratedItem<*>>(job = parentJob) {
    private val apiClient: HttpClient by inject()

    private val funnelRepository: FunnelRepository by inject()

    private val chatRepository: ChatRepository by inject()

    private val eventBus: SocketClient by inject()

    /**
     * Starts as LOADING; render sets EMPTY or LIST, and onDetached sets REFRESH_LOADING.
     */
    val state = MutableStateFlow(ListState.LOADING)

    /**
     * Backing list shared by initial loads, paging and socket events; items shown in the list are
     * always rebuilt from it rather than patched.
     */
    private val chats = mutableListOf<Chat>()

    /**
     * Active chats come first, then higher ids: active 5, inactive 9, active 7 sort as 7, 5, 9.
     */
    private val comparator =
        compareByDescending<Chat> { it.isActive }.thenByDescending { it.id }

    /**
     * For products and services, the chat matches when the id appears in either its product or its
     * service list; unsupported entity types throw.
     */
    private fun isChatInEntity(entityId: Long, chat: Chat): Boolean = when (entityType) {
        EntityType.ORGANIZATION -> chat.organizationIds.orEmpty().contains(entityId)
        EntityType.CLIENT -> chat.clientIds.orEmpty().contains(entityId)
        EntityType.CUSTOMERPRODUCT, EntityType.CUSTOMERSERVICE -> {
            (chat.productIds.orEmpty() + chat.serviceIds.orEmpty()).any { it.id == entityId }
        }
        else -> throw IllegalArgumentException()
    }

    /**
     * Sorts the backing list in place, so its order after any render follows the comparator.
     */
    private suspend fun buildDealItems(): List<DecoratedItem<*>> {
        chats.sortWith(comparator)

        val stages = mutableListOf<Stage>()
        // Stages from every funnel are merged into one list for item creation; a missing funnel
        // list gives no stages.
        for (funnel in funnelRepository.funnels().data.orEmpty()) {
            stages.addAll(funnel.stages)
        }

        return DealItem.createChatItems(chats, stages)
    }

    private suspend fun fetchChatsFor(entityId: Long): List<Chat> = when (entityType) {
        EntityType.ORGANIZATION -> chatRepository.findChatsByOrganizationId(entityId)
        EntityType.CLIENT -> chatRepository.findChatsByClientId(entityId)
        EntityType.CUSTOMERPRODUCT, EntityType.CUSTOMERSERVICE -> {
            chatRepository.findChatsByProductId(entityId)
        }
        else -> throw IllegalArgumentException()
    }

    /**
     * Relative paths, resolved against the base URL configured on the injected client; entity
     * types other than the four handled throw.
     */
    private fun formatEndpoint(entityId: Long): String {
        return when (entityType) {
            EntityType.ORGANIZATION -> "organizations/$entityId/deals"
            EntityType.CLIENT -> "clients/$entityId/deals"
            EntityType.CUSTOMERPRODUCT, EntityType.CUSTOMERSERVICE -> "customer_items/$entityId/deals"
            else -> throw IllegalArgumentException()
        }
    }

    private suspend fun render(scope: ItemScope<DecoratedItem<*>>) {
        val previous = scope.items
        val current = buildDealItems()

        // Branches are checked in order: an empty old list with three new items gives insert at 0,
        // equal lists give no change, an empty new list clears, otherwise the whole old range
        // starting at its first item is replaced.
        val operation = when {
            previous.isEmpty() -> Operation.insert(current, 0)
            previous == current -> Operation.empty()
            current.isEmpty() -> Operation.clear()
            else -> Operation.replace(current, previous.first(), previous.size)
        }

        scope.append(operation)
        state.value = if (current.isEmpty()) ListState.EMPTY else ListState.LIST
    }

    override fun loadItems(): Job = loadOperation(context = createLockBackwardContext()) {
        // The scope is captured so render can be called from inside the request lambda's
        // surrounding block.
        val scope = this
        // local response
        fetchChatsFor(entityId).takeIf { it.isNotEmpty() }?.let { fromLocal ->
            chats.clear()
            // Cached chats are shown only when there are some; otherwise the list waits for the
            // network.
            chats.addAll(fromLocal)
            render(scope)
        }

        // remote response
        val response = suspendRequest({
            val httpResponse = apiClient.get(formatEndpoint(entityId)) {
                parameter("limit", threshold.toString())
            }
            // A non-success status is thrown as a ResponseException instead of parsing the body as
            // a chat list.
            if (!httpResponse.status.isSuccess()) {
                throw ResponseException(httpResponse, httpResponse.request.url.toString())
            }
            httpResponse.body<DataEnvelope<List<Chat>>>().data
        })
        if (response is LoadResult.Success) {
            // A successful remote page replaces the cached chats; on failure the cached ones stay
            // displayed.
            chats.clear()
            chats.addAll(response.data)
            render(scope)
        }
    }

    override fun loadNext(): Job = loadOperation(context = createLockBackwardContext()) {
        val scope = this
        // The id of the last deal row currently shown is sent as the before cursor for the next
        // page.
        val targetId = scope.items.filterIsInstance<DealItem>().lastOrNull()?.deal?.id

        val response = suspendRequest({
            val httpResponse = apiClient.get(formatEndpoint(entityId)) {
                parameter("limit", threshold.toString())
                parameter("before", targetId.toString())
            }
            if (!httpResponse.status.isSuccess()) {
                throw ResponseException(httpResponse, httpResponse.request.url.toString())
            }
            httpResponse.body<DataEnvelope<List<Chat>>>().data
        })
        if (response is LoadResult.Success) {
            // New chats are appended, and render re-sorts the combined list before rebuilding
            // items.
            chats.addAll(response.data)
            render(scope)
        }
    }

    init {
        // Each socket message is handled inside an operation so its list change reaches the same
        // item scope as loads.
        eventBus.listenOn(listScope) { message ->
            operation {
                val scope = this
                when {
                    // Create and update events count only when the chat belongs to this entity.
                    message is ChatEvent && isChatInEntity(entityId, message.trackable) -> {
                        when (message.key) {
                            EventKey.CHAT_CREATE -> {
                                chats.add(message.trackable)
                                render(scope)
                            }
                            EventKey.CHAT_UPDATE -> {
                                val index = chats.indexOfFirst {
                                    it.id == message.trackable.id
                                }
                                // Updates for chats not already in the list are ignored.
                                if (index != -1) {
                                    chats[index] = message.trackable
                                    render(scope)
                                }
                            }
                            else -> {}
                        }
                    }
                    // Deletes match by chat id regardless of entity, and render runs only if
                    // something was removed.
                    message is DeleteEvent && message.key == EventKey.CHAT_DELETE -> {
                        val isRemoved = chats.removeAll {
                            it.id == message.entityId
                        }
                        if (isRemoved) {
                            render(scope)
                        }
                    }
                    // Responsible changes replace a chat already present, without checking entity
                    // membership.
                    message is DealResponsibleEvent -> {
                        val index = chats.indexOfFirst { it.id == message.chat.id }
                        if (index != -1) {
                            chats[index] = message.chat
                            render(scope)
                        }
                    }
                }
            }
        }
    }

    override fun onDetached() {
        state.value = ListState.REFRESH_LOADING
    }
}
