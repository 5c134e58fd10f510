package app.organization.screen

import app.attachment.field.AssignedUsersItem
import app.items3.DecoratedItem
import app.navigation.RequestResult
import app.organization.OrganizationRepository
import app.organization.clients.OrganizationClientsDataSource
import app.results.loadClients
import app.selection.UserSelectionRequest
import client.repository.ClientRepository
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.ClientRequest
import com.belbero.model.contact.Organization
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.PropertyType
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import properties.store.PropertiesDataStore

/**
 * State of one organization card, shared by the host screen and its info and contacts pages
 * through the Koin scope they open under the same key.
 */
class OrganizationViewModel(val organizationId: Long) : KoinComponent {

    private val repository: OrganizationRepository by inject()
    private val clientRepository: ClientRepository by inject()
    private val apiService: ApiV3Service by inject()
    private val propertiesStore: PropertiesDataStore by inject()

    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main.immediate + job)

    /** The last answer for the organization; Loading until the first one arrives. */
    val organizationState = MutableStateFlow<LoadResult<Organization>>(LoadResult.Loading(null))

    /** The organization last loaded, kept while a reload runs. */
    val organizationData: StateFlow<Organization?> =
        organizationState.map { it.data }.stateIn(scope, SharingStarted.Eagerly, null)

    val title: Flow<CharSequence> = organizationData.map { it?.name.orEmpty() }

    /** True while the info fields are being edited. */
    val edit = MutableStateFlow(false)

    val fabVisible: Flow<Boolean> = organizationState.map { it is LoadResult.Success }

    /** One-off messages for the info page (toasts, scroll to top). */
    val messages = MutableSharedFlow<RequestResult>(extraBufferCapacity = 1)

    /** The organization's clients, shown on the contacts page. */
    private val clients = OrganizationClientsDataSource(organizationId, job)

    init {
        scope.launch { organizationState.value = repository.getById(organizationId) }
    }

    /** The info page fields: the assignees row, filled from the loaded organization. */
    fun getFieldsState(): Flow<List<DecoratedItem<*>>> = combine(organizationData, edit) { organization, _ ->
        propertiesStore.propertiesOf(entityType = EntityType.ORGANIZATION)
            .filter { it.field == PropertyType.ASSIGNED }
            .map { AssignedUsersItem(it, edit, organization?.previewUsers, organization?.usersCount ?: 0) }
    }

    /**
     * Waits for the clients picked next and attaches each of them to this organization; the
     * contacts list follows through the client events.
     */
    fun attachClient() {
        scope.launch {
            val selected = UserSelectionRequest.loadClients()
            selected.forEach { client ->
                clientRepository.editClient(client.id, ClientRequest.organizationOnly(id = organizationId))
            }
        }
    }

    /** Detaches the client from this organization on the server. */
    fun detachClient(clientId: Long) {
        scope.launch {
            clientRepository.detachOrganization(clientId)
        }
    }

    fun listViewModel(): OrganizationClientsDataSource = clients

    /** Deletes the organization on the server, then drops it from the local table. */
    suspend fun deleteOrganization(): LoadResult<Unit> = suspendRequest(
        requestBlock = {
            val response = apiService.removeOrganization(organizationId)
            if (!response.isSuccessful) throw retrofit2.HttpException(response)
        },
        builderBlock = { onSuccess { repository.removeLocal(organizationId) } }
    )

    fun cancelAll() {
        scope.cancel()
    }
}
