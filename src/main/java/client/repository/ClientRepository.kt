package client.repository

import access.EntityAccessRepository
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.keys.TypeKey
import cache.LongKeyCache
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.ClientCounters
import co.quateto.core.model.ClientListResponse
import co.quateto.core.model.ClientRequest
import co.quateto.core.model.DetachOrganizationRequest
import com.belbero.model.contact.Client
import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property
import com.belbero.networking.LoadResult
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import dao.ClientDao
import dao.ClientToOrganizationDao
import dao.ClientToUserDao
import dao.OrganizationDao
import dao.PropertyValueDao
import app.chats.converter.DatabaseTransactions
import entity.ClientOrganization
import entity.OrganizationEntity
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.mapper.ClientMapper
import property.mapping.PropertyValueMapper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import params.addNonNullToRequest
import property.propertiesOf
import repository.PropertyRepository
import app.route.SocketClient

class ClientRepository : KoinComponent {

    private val clientService: ApiV3Service by inject()

    private val client: HttpClient by inject()

    private val clientDao: ClientDao by inject()

    private val clientToUserDao: ClientToUserDao by inject()

    private val organizationDao: OrganizationDao by inject()

    private val clientToOrganizationDao: ClientToOrganizationDao by inject()

    private val propertyValueDao: PropertyValueDao by inject()

    private val entityAccessRepository: EntityAccessRepository by inject()

    private val transactions: DatabaseTransactions by inject()

    private val propertyRepository: PropertyRepository by inject()

    private val syncDebouncer: SocketClient by inject()

    private val context: Context by inject()

    private val clientCache: LongKeyCache<Client> by inject(named<Client>())

    suspend fun createClient(clientRequest: ClientRequest) = suspendRequest(
        requestBlock = {
            clientService.createClient(clientRequest)
        },
        builderBlock = {
            onSuccess { client ->
                val clientEntity = clientDao.getClientById(clientId = client.id)
                if (clientEntity == null) {
                    save(client = client)
                } else {
                    // Only a stored client still marked simple is overwritten as is; a fully
                    // loaded one keeps its stored phone numbers and email addresses, and the rest
                    // of the fields come from the response.
                    if (clientEntity.isSimple) {
                        save(client = client)
                    } else {
                        save(
                            client.copy(
                                phoneNumbers = clientEntity.phoneNumbers,
                                emailAddresses = clientEntity.emailAddresses
                            )
                        )
                    }
                }
            }
        }
    )

    suspend fun deleteLocalClient(clientId: Long) {
        clientDao.deleteByClientId(clientId)
    }

    /**
     * The local row is removed only after the server confirms the delete.
     */
    suspend fun deleteClient(clientId: Long) = suspendRequest(
        requestBlock = { clientService.deleteClient(clientId) },
        builderBlock = { onSuccess { deleteLocalClient(clientId) } }
    )

    /**
     * The client returned by the server is stored locally through save.
     */
    suspend fun detachOrganization(clientId: Long) = suspendRequest(
        requestBlock = {
            clientService.detachOrganization(clientId, request = DetachOrganizationRequest()).data
        },
        builderBlock = {
            onSuccess { saveClientUpdate(it) }
        }
    )

    suspend fun editClient(clientId: Long, clientRequest: ClientRequest): LoadResult<Client> {
        // An empty request is never sent; the caller sees a cancellation instead of a result.
        if (clientRequest.isEmpty) throw CancellationException()

        return suspendRequest(
            requestBlock = {
                clientService.editClient(clientId, clientRequest).data
            },
            builderBlock = {
                onSuccess { saveClientUpdate(it) }
            }
        )
    }

    /**
     * Runs on the IO dispatcher because the content resolver queries below block.
     */
    suspend fun importAndCreateClient(uri: Uri) = withContext(Dispatchers.IO) {
        val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        // Without a cursor no client is created and no request is made.
        if (cursor == null) {
            return@withContext LoadResult.Failure(IllegalStateException())
        }
        cursor.moveToFirst()
        val id = uri.lastPathSegment ?: ""
        // The display name is taken from the first row of the cursor only.
        val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
        cursor.close()

        val phones = queryPhones(id)
        val emails = queryEmails(id)
        createClient(
            clientRequest = ClientRequest.create(
                name = name,
                phoneNumbers = phones,
                emailAddresses = emails,
            )
        )
    }

    suspend fun save(client: Client) {
        // The cache is written before the transaction starts, so it already holds the client while
        // the database write is running.
        clientCache.put(key = client.id, value = client)

        transactions.runInTransaction {
            clientDao.insertIfAbsent(
                clientEntity = ClientMapper.toEntity(client)
            )

            // Only the organization id is stored here; name, phone and address are empty strings
            // and both timestamps are null.
            client.organization?.let {
                organizationDao.insert(
                    organization = OrganizationEntity(
                        id = it.id,
                        name = "",
                        phone = "",
                        address = "",
                        createdAt = null,
                        modifiedAt = null
                    )
                )

                // The block passed to replaceAll removes this client's existing organization
                // links, so the client ends up linked to this one organization.
                clientToOrganizationDao.replaceAll(
                    relations = listOf(
                        ClientOrganization(
                            organizationId = it.id,
                            clientId = client.id
                        )
                    )
                ) {
                    clientToOrganizationDao.deleteByClientId(clientId = client.id)
                }
            }

            clientToUserDao.replaceAll(ClientMapper.toEntry(client)) {
                clientToUserDao.deleteByClientId(clientId = client.id)
            }

            propertyValueDao.upsertAll(PropertyValueMapper.mapList(client.properties)) {
                propertyValueDao.deleteByEntityId(entityId = client.id)
            }

            entityAccessRepository.saveAssigned(
                type = EntityType.CLIENT,
                objectId = client.id,
                users = client.previewUsers,
            )
        }
    }

    suspend fun saveAll(clients: List<Client>) {
        clientCache.putAll(
            clients.associateBy { client -> client.id }
        )

        // Every write below runs in one transaction, so clients, organization links, user links,
        // property values and access entries are stored together.
        transactions.runInTransaction {
            clientDao.deleteMissing(clientEntities = ClientMapper.toClientEntities(clients))

            // Clients without an organization produce no pair, so they get no organization row and
            // no link here.
            val pairs = clients.mapNotNull { client ->
                val organization = client.organization
                if (organization != null) {
                    client.id to organization
                } else {
                    null
                }
            }

            organizationDao.insertAll(
                organizations = pairs.map {
                    val organization = it.second
                    OrganizationEntity(
                        id = organization.id,
                        name = "",
                        address = "",
                        phone = "",
                        modifiedAt = null,
                        createdAt = null
                    )
                }
            )

            clientToOrganizationDao.replaceAll(
                relations = pairs.map {
                    ClientOrganization(
                        clientId = it.first,
                        organizationId = it.second.id
                    )
                }
            ) {
                clientToOrganizationDao.deleteByClientIds(clientIds = pairs.map { it.first })
            }

            clientToUserDao.replaceAll(
                relations = clients.flatMap { ClientMapper.toEntry(it) }
            ) {
                // User links and property values are cleared for every client in the list, not
                // only for those that have new entries.
                clientToUserDao.deleteByClientIds(clientIds = clients.map { it.id })
            }

            propertyValueDao.upsertAll(
                propertyValues = clients.flatMap { client ->
                    PropertyValueMapper.mapListWithTimestamp(client.properties, entityId = client.id)
                }
            ) {
                propertyValueDao.deleteByEntityIds(entityIds = clients.map { it.id })
            }

            clients.forEach { client ->
                entityAccessRepository.saveAssigned(
                    type = EntityType.CLIENT,
                    objectId = client.id,
                    users = client.previewUsers,
                )
            }
        }
    }

    suspend fun isClientLocked(clientId: Long) = syncDebouncer.runLocked {
        awaitModificationComplete(
            type = TypeKey<Client>(),
            clientId = clientId
        )
    }

    /**
     * Saving with isSimple set to false marks the stored row as fully loaded, so createClient and
     * getByIdFlow afterwards keep its phone numbers and emails.
     */
    suspend fun getById(clientId: Long) = withContext(Dispatchers.IO) {
        suspendRequest(
            requestBlock = {
                clientService.getClientById(clientId).data
            },
            builderBlock = {
                onSuccess { client ->
                    save(client.copy(isSimple = false))
                }
            }
        )
    }

    /**
     * A stored client that is not simple is never overwritten by the remote result here; only a
     * missing row or a simple one is replaced, and it is then marked as not simple.
     */
    fun getByIdFlow(clientId: Long, remote: Boolean = true) = flowRequest(
        requestBlock = {
            clientService.getClientById(clientId).data
        },
        builderBlock = {
            onLoadFlow(remote = remote) {
                clientDao.getClientById(clientId = clientId)
            }

            onSuccess(
                saveBlock = { client ->
                    val fromDatabase = clientDao.getClientById(clientId = client.id)
                    if (fromDatabase == null) {
                        save(client = client.copy(isSimple = false))
                    } else if (fromDatabase.isSimple) {
                        save(client = client.copy(isSimple = false))
                    }
                }
            )
        }
    )

    fun getByIdsFlow(ids: List<Long>) = flowRequest(
        requestBlock = {
            val response = client.get("clients") {
                // Each id becomes its own repeated parameter; for ids 3 and 7 the query is
                // ids[]=3&ids[]=7.
                url.parameters.appendAll("ids[]", ids.map { it.toString() })
            }
            // Non-2xx responses fail the request
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }

            response.body<ClientListResponse>().data
        },
        builderBlock = {
            onLoadFlow(remote = false) {
                clientDao.getClientsByIds(clientIds = ids)
            }
            onSuccess { clients ->
                clients.forEach {
                    // Each client goes through save on its own, so deleteMissing, which only
                    // saveAll calls, never runs for this partial list.
                    save(client = it)
                }
            }
        }
    )

    suspend fun fetchClientCounters(clientId: Long) = suspendRequest(
        requestBlock = {
            val response = client.get("clients/$clientId/counters")
            // Non-2xx responses fail the request
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            return@suspendRequest response.body<ClientCounters>()
        }
    )

    suspend fun fetchClientProperties(): List<Property> =
        propertyRepository.propertyDao.propertiesOf(type = EntityType.CLIENT)

    suspend fun fetchClients(
        pageSize: Int,
        organizationId: Long? = null,
        noOrganization: Boolean? = null,
        page: Int? = null,
        query: String? = null
    ) = suspendRequest(
        requestBlock = {
            clientService.getClients(
                per = pageSize,
                query = query,
                // Clients without an organization are requested with "none"
                organizationId = if (noOrganization == true) "none" else organizationId?.toString(),
                page = page,
            ).data
        },
        builderBlock = {
            onSuccess { saveAll(it) }
        }
    )

    suspend fun fetchClientPage(
        pageSize: Int? = null,
        query: String? = null,
        organizationId: String? = null,
        page: Int? = null,
        clientId: Long? = null,
        ordering: String? = null,
        orderingDirection: String? = null,
        labelId: Long? = null,
        activityIsOk: Int? = null
    ) = suspendRequest(
        requestBlock = {
            val response = client.get("clients") {
                // Parameters whose value is null are left out of the query.
                addNonNullToRequest(key = "per", value = pageSize)
                addNonNullToRequest(key = "query", value = query)
                addNonNullToRequest(key = "organization_id", value = organizationId)
                addNonNullToRequest(key = "page", value = page)
                addNonNullToRequest(key = "client_id", value = clientId)
                addNonNullToRequest(key = "ordering", value = ordering)
                addNonNullToRequest(key = "direction", value = orderingDirection)
                // The label is sent as a single tag_ids[] entry.
                addNonNullToRequest(key = "tag_ids[]", value = labelId)
                addNonNullToRequest(key = "archived", value = activityIsOk)
            }
            // Non-2xx responses fail the request
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<ClientListResponse>()
        },
        builderBlock = {
            onSuccess { saveAll(it.data) }
        }
    )

    @SuppressLint("Recycle")
    private fun queryEmails(contactId: String): List<String> {
        // A set keeps one copy of each address in first-seen order; two rows holding the same
        // address give one entry.
        val emails = mutableSetOf<String>()
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
            arrayOf(contactId),
            null
        ) ?: return emptyList()

        val emailColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
        while (cursor.moveToNext()) {
            val email: String = cursor.getString(emailColumn)
            emails.add(email)
        }
        cursor.close()
        return emails.toList()
    }

    @SuppressLint("Recycle")
    private fun queryPhones(contactId: String): List<String> {
        // Duplicates are dropped after choosing between normalized and raw number, so one number
        // can still appear twice if rows differ in format.
        val phones = mutableSetOf<String>()
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
            arrayOf(contactId),
            null
        ) ?: return emptyList()

        val emailColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
        val nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        while (cursor.moveToNext()) {
            // Prefer the normalized number, fall back to the raw one
            val phone: String = cursor.getString(emailColumn) ?: cursor.getString(nameColumn)
            phones.add(phone)
        }
        cursor.close()
        return phones.toList()
    }

}

private suspend fun ClientRepository.saveClientUpdate(it: Client) {
    // The response's phone numbers and email addresses are saved unchanged.
    save(it.copy(
        phoneNumbers = it.phoneNumbers,
        emailAddresses = it.emailAddresses
    ))
}
