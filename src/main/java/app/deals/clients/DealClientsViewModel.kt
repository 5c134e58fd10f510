package app.deals.clients

import android.content.Context
import app.chat2.ChatRepository
import app.inbox2.ClientInbox
import app.inbox2.ContactItem
import app.inbox2.OrganizationTask
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.organization.OrganizationRepository
import app.results.loadClients
import app.results.loadOrganizations
import app.selection.UserSelectionRequest
import app.ui3.ToastMessage
import client.repository.ClientRepository
import co.quateto.core.model.Chat
import co.quateto.core.model.DealClientRequestBody
import co.quateto.core.model.DealOrganizationRequestBody
import co.quateto.core.model.DealRequest
import com.belbero.networking.LoadResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * The clients and organizations attached to one deal. [chat] follows the deal's chat (loaded from
 * the server, then from the cache); [items] lists its clients, then its organizations. Attaching
 * and detaching send the deal's whole client or organization list, which the server keeps.
 */
class DealClientsViewModel(private val dealId: Long) : TaggedCoroutineHost() {

    private val context: Context by inject()
    private val chatRepository: ChatRepository by inject()
    private val clientRepository: ClientRepository by inject()
    private val organizationRepository: OrganizationRepository by inject()

    val chat = chatRepository.observeChatById(dealId).mapNotNull { it.data }
        .shareIn(scope, SharingStarted.Eagerly, 1)

    /** Failures of attach and detach, as toasts. */
    val errors = MutableSharedFlow<RequestResult>()

    val items = chat.map { chat ->
        val clients = chat.clientIds.orEmpty().mapNotNull { clientRepository.getById(it).data }
        val organizations = chat.organizationIds.orEmpty().mapNotNull { organizationRepository.getById(it).data }
        ContactItem.buildItems(
            clients.map { ClientInbox(it, emptyList()) },
            organizations.map { OrganizationTask(it, emptyList()) },
            context
        )
    }.shareIn(scope, SharingStarted.Eagerly, 1)

    /** Waits for the clients the selection screen returns (or the client form creates) and attaches them. */
    fun addSelectedClient() = scope.launch {
        val selected = UserSelectionRequest.loadClients()
        val ids = chat.first().clientIds.orEmpty()
        save(DealRequest(clients = (ids + selected.map { it.id }).distinct().map { DealClientRequestBody(id = it) }))
    }

    /** Waits for the organizations the selection screen returns and attaches them. */
    fun addSelectedOrganization() = scope.launch {
        val selected = UserSelectionRequest.loadOrganizations()
        val ids = chat.first().organizationIds.orEmpty()
        save(DealRequest(organizations = (ids + selected.map { it.id }).distinct().map { DealOrganizationRequestBody(id = it) }))
    }

    fun detachClient(id: Long, kind: ContactItem.ContactKind) = scope.launch {
        val chat: Chat = chat.first()
        save(
            when (kind) {
                ContactItem.ContactKind.CLIENT ->
                    DealRequest(clients = chat.clientIds.orEmpty().filter { it != id }.map { DealClientRequestBody(id = it) })
                ContactItem.ContactKind.ORGANIZATION ->
                    DealRequest(organizations = chat.organizationIds.orEmpty().filter { it != id }.map { DealOrganizationRequestBody(id = it) })
            }
        )
    }

    private suspend fun save(request: DealRequest) {
        val result = chatRepository.editDeal(dealId, request)
        if (result is LoadResult.Failure) {
            errors.emit(ToastMessage(text = result.apiErrors.firstOrNull()?.message ?: result.error.message))
        }
    }
}
