/*
 * Keeps clients in step between the server and local storage. Each remote call goes through
 * suspendRequest or flowRequest, and its success branch hands the returned client or list to a
 * handler or to save. save writes the in-memory cache first and then the database tables in one
 * transaction. Some calls use ApiV3Service, while others use the Ktor HttpClient with a manual
 * status check that turns non-2xx answers into ResponseException. Contact import reads the device
 * contact book on the IO dispatcher and then takes the same creation path as a typed request. All
 * dependencies are injected lazily through Koin, so each is resolved on first use.
 */
package client.repository

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.db.dao.AnnotationDao
import app.db.dao.AuthorDao
import app.db.dao.ShelfDao
import app.db.dao.TagDao
import app.db.dao.TocDao
import app.chats.entity.IdMapping
import app.chats.entity.Organization2
import app.repository2.AssignedRepository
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
import app.chats.converter.DatabaseTransactions
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import app.mapper.ClientMapper
import property.mapping.PropertyValueMapper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import app.params.addNonNullToRequest
import properties.store.PropertiesDataStore
import retrofit2.Response
import app.route.SocketClient

/**
 * Implements KoinComponent so that the by inject() delegates below resolve from the Koin context
 * without constructor parameters.
 */
class ClientRepository : KoinComponent {

    internal val apiService: ApiV3Service by inject()

    /**
     * Used where a query list or raw status handling is needed: getByIdsFlow, fetchClientCounters
     * and fetchClientPage.
     */
    private val client: HttpClient by inject()

    /** The clients table. */
    internal val clientLocalDao: ShelfDao by inject()

    /** The client contacts (phones and emails). */
    internal val authorDao: AuthorDao by inject()

    /** The organizations table. */
    private val organizationDao: AnnotationDao by inject()

    /** The organization-client links. */
    internal val tocDao: TocDao by inject()

    /** The property values of clients. */
    internal val tagDao: TagDao by inject()

    /** The assigned users of clients. */
    internal val syncRepository: AssignedRepository by inject()

    private val transactions: DatabaseTransactions by inject()

    private val propertiesStore: PropertiesDataStore by inject()

    private val syncDebouncer: SocketClient by inject()

    private val context: Context by inject()

    /**
     * Resolved with the Client type qualifier and keyed by client id. save and saveAll are the
     * only writers here.
     */
    private val clientCache: LongKeyCache<Client> by inject(named<Client>())

    /**
     * The request is sent unchanged. CreateClientHandler runs only in the success branch, and the
     * caller gets whatever LoadResult suspendRequest builds.
     */
    suspend fun createClient(clientRequest: ClientRequest) = suspendRequest(
        requestBlock = {
            apiService.createClient(clientRequest)
        },
        builderBlock = {
            // The client is saved as the server returned it after creation.
            onSuccess { CreateClientHandler(this@ClientRepository)(it) }
        }
    )

    /**
     * Removes only the local row by id. Nothing is sent to the server, and this method leaves the
     * cache, contacts and organization links untouched.
     */
    suspend fun deleteLocalClient(clientId: Long) {
        clientLocalDao.removeShelfItem(clientId)
    }

    /**
     * The server call comes first. DeleteClientHandler runs only on success, so a failed request
     * triggers no local change from this method.
     */
    suspend fun deleteClient(clientId: Long): LoadResult<Response<Unit>> = suspendRequest(
        requestBlock = { apiService.deleteClient(clientId) },
        builderBlock = { onSuccess { DeleteClientHandler(this@ClientRepository, clientId)(it) } }
    )

    /**
     * Archives the client on the server; the local row is removed only after the server confirms.
     */
    suspend fun archiveClient(clientId: Long): LoadResult<Response<Unit>> = suspendRequest(
        requestBlock = { apiService.archiveClient(clientId) },
        builderBlock = { onSuccess(ArchiveClientSuspend(this@ClientRepository, clientId)) }
    )

    /**
     * Sends an empty DetachOrganizationRequest body and saves the client from the response's data.
     * If that client has no organization, save makes no organization or link write.
     */
    suspend fun detachOrganization(clientId: Long) = suspendRequest(
        requestBlock = {
            apiService.detachOrganization(clientId, body = DetachOrganizationRequest()).data
        },
        builderBlock = {
            onSuccess { saveClientUpdate(it.payload) }
        }
    )

    suspend fun editClient(clientId: Long, clientRequest: ClientRequest): LoadResult<Client> {
        // An empty request is rejected before any network call by throwing. The caller therefore
        // gets an exception instead of a LoadResult.
        if (clientRequest.isEmpty()) throw CancellationException()

        return suspendRequest(
            requestBlock = {
                apiService.editClient(clientId, clientRequest).data
            },
            builderBlock = {
                onSuccess { saveClientUpdate(it.payload) }
            }
        )
    }

    /**
     * Runs on Dispatchers.IO because the content resolver queries below block the calling thread.
     */
    suspend fun importAndCreateClient(uri: Uri) = withContext(Dispatchers.IO) {
        val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME)
        val cursor = context.contentResolver.query(uri, projection, null, null, null)
        // A null cursor ends with a Failure, and no client is created.
        if (cursor == null) {
            return@withContext LoadResult.Failure(IllegalStateException())
        }
        // A cursor with no rows also ends with a Failure. It is closed first, because this path
        // returns before the later close.
        if (!cursor.moveToFirst()) {
            cursor.close()
            return@withContext LoadResult.Failure(IllegalStateException())
        }
        // The URI's last path segment is used as the contact id for the phone and email lookups
        // below.
        val id = uri.lastPathSegment ?: ""
        // Only the display name of the first row is read.
        val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
        cursor.close()

        // Phones and emails are queried only after the name cursor is closed, each with its own
        // cursor.
        val phones = queryPhones(id)
        val emails = queryEmails(id)
        // The collected name, phones and emails go through createClient, so an import ends on the
        // same success path as a manual creation.
        createClient(
            clientRequest = ClientRequest.create(
                fullName = name,
                phones = phones,
                emails = emails,
            )
        )
    }

    /**
     * The table writes happen in this order inside one runInTransaction block: the client row, a
     * placeholder organization and link when present, contacts, property values, then assigned
     * users.
     */
    suspend fun save(client: Client) {
        // The cache is written before the transaction starts, so it already holds the client while
        // the database writes run.
        clientCache.put(key = client.id, value = client)

        transactions.runInTransaction {
            clientLocalDao.insertIfAbsent(
                item = ClientMapper.toEntity(client)
            )

            // Only the organization id is stored here; name, inn and match words are empty strings
            // and the registration time and owner are null.
            client.organization?.let {
                organizationDao.insert(
                    item = Organization2(
                        id = it.id,
                        name = "",
                        inn = "",
                        matchWords = "",
                        registeredAt = null,
                        ownerId = null
                    )
                )

                // This write happens only when the client has an organization. For a client
                // without one, save makes no link write.
                tocDao.replaceAll(
                    items = listOf(
                        IdMapping(
                            organizationId = it.id,
                            clientId = client.id
                        )
                    )
                ) {
                    SaveClientSyncContinuation(this, client).invoke()
                }
            }

            // Contacts and property values are written for every client, even when their lists are
            // empty, so their trailing continuations always run.
            authorDao.replaceAll(ClientMapper.toContactEntries(client)) {
                SaveClientMembershipContinuation(this, client).invoke()
            }

            tagDao.upsertAll(PropertyValueMapper.toEntities(client.properties, client.id)) {
                SaveClientFetchContinuation(this, client).invoke()
            }

            // Saved inside the same runInTransaction block as the table writes above.
            syncRepository.saveAssigned(
                type = EntityType.CLIENT,
                id = client.id,
                users = client.previewUsers,
            )
        }
    }

    /**
     * Bulk form of save. The cache gets the whole list in one putAll, and every table write for
     * all clients shares a single transaction instead of one per client.
     */
    suspend fun saveAll(clients: List<Client>) {
        // If two clients share an id, associateBy keeps the last one. For example, [A(id 5), B(id
        // 5)] caches only B.
        clientCache.putAll(
            clients.associateBy { client -> client.id }
        )

        transactions.runInTransaction {
            clientLocalDao.deleteMissing(items = ClientMapper.toEntities(clients))

            // Keeps only clients that have an organization. For example, client 1 with
            // organization 10 and client 2 with none give [(1, org 10)], so one placeholder row
            // and one link are written.
            val pairs = clients.mapNotNull { client ->
                val organization = client.organization
                if (organization != null) {
                    client.id to organization
                } else {
                    null
                }
            }

            organizationDao.insertAll(
                items = pairs.map {
                    val organization = it.second
                    Organization2(
                        id = organization.id,
                        name = "",
                        inn = "",
                        matchWords = "",
                        registeredAt = null,
                        ownerId = null
                    )
                }
            )

            // Unlike in save, replaceAll is called even when no client has an organization; in
            // that case it receives an empty list.
            tocDao.replaceAll(
                items = pairs.map {
                    IdMapping(
                        clientId = it.first,
                        organizationId = it.second.id
                    )
                }
            ) {
                SaveOrganizationsContinuation(this, pairs).invoke()
            }

            // All clients' contact entries are flattened into one list, so a single replaceAll
            // call covers the whole batch.
            authorDao.replaceAll(
                items = clients.flatMap { ClientMapper.toContactEntries(it) }
            ) {
                // Contacts and property values are cleared for every client in the list, not
                // only for those that have new entries.
                SaveClientsContinuation(this, clients).invoke()
            }

            tagDao.upsertAll(
                items = clients.flatMap { client ->
                    PropertyValueMapper.toEntities(client.properties, client.id)
                }
            ) {
                SaveClientsFetchContinuation(this, clients).invoke()
            }

            // Assigned users are saved one client at a time, still inside the shared transaction.
            clients.forEach { client ->
                syncRepository.saveAssigned(
                    type = EntityType.CLIENT,
                    id = client.id,
                    users = client.previewUsers,
                )
            }
        }
    }

    /**
     * Suspends until the socket reports this client archived, then gives true.
     */
    suspend fun isClientLocked(clientId: Long): Boolean = syncDebouncer.select(AwaitArchiveSuspend(clientId))

    /**
     * The client the server returns is saved locally.
     */
    suspend fun getById(clientId: Long) = withContext(Dispatchers.IO) {
        // The whole suspendRequest call, including its success handler, is started on
        // Dispatchers.IO.
        suspendRequest(
            requestBlock = {
                apiService.getClientById(clientId).data
            },
            builderBlock = {
                onSuccess { ByIdResponseHandler(this@ClientRepository)(it) }
            }
        )
    }

    /**
     * Loads the client from the server and saves it; with [remote] the stored client (with its
     * assigned users) follows after the result.
     */
    fun getByIdFlow(clientId: Long, remote: Boolean = true): Flow<LoadResult<Client>> = flowRequest(
        requestBlock = {
            apiService.getClientById(clientId).data
        },
        builderBlock = {
            ByIdFlowRequest(remote, this@ClientRepository, clientId)(this)
        }
    )

    /**
     * Fetches several clients in one request and emits the result as a flow. Each client is saved
     * in the success branch.
     */
    fun getByIdsFlow(ids: List<Long>) = flowRequest(
        requestBlock = {
            val response = client.get("clients") {
                // Adds one ids[] value per id. For example, [3, 7] yields two ids[] parameters,
                // and an empty list adds none.
                url.parameters.appendAll("ids[]", ids.map { it.toString() })
            }
            // Non-2xx responses fail the request
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }

            response.body<ClientListResponse>().data
        },
        builderBlock = {
            onSuccess { clients ->
                clients.payload.forEach {
                    // Clients are saved one by one through save, so each gets its own cache write
                    // and transaction, unlike saveAll.
                    save(client = it)
                }
            }
        }
    )

    /**
     * No builderBlock is passed, and nothing here stores the counters. They only reach the caller
     * inside the result.
     */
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

    /**
     * Delegates entirely to PropertiesDataStore with the CLIENT entity type.
     */
    suspend fun fetchClientProperties(): List<Property> =
        propertiesStore.propertiesOf(entityType = EntityType.CLIENT)

    /**
     * noOrganization set to true takes precedence. With organizationId 5 and noOrganization true,
     * the filter sent is "none". With both null, no organization filter value is passed. The
     * remaining filters are always null.
     */
    suspend fun fetchClients(
        pageSize: Int,
        organizationId: Long? = null,
        noOrganization: Boolean? = null,
        page: Int? = null,
        query: String? = null
    ) = suspendRequest(
        requestBlock = {
            apiService.clients(
                per = pageSize,
                query = query,
                // Clients without an organization are requested with "none"
                organizationId = if (noOrganization == true) "none" else organizationId?.toString(),
                page = page,
                clientId = null,
                ordering = null,
                direction = null,
                tagIds = null,
                archived = null,
            ).data
        },
        builderBlock = {
            onSuccess { ClientsPageHandler(this@ClientRepository)(it) }
        }
    )

    /**
     * Builds the query by hand on the Ktor client. The whole ClientListResponse, not only its
     * data, is handed to ClientsListHandler.
     */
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
                addNonNullToRequest(key = "per", value = pageSize)
                addNonNullToRequest(key = "query", value = query)
                addNonNullToRequest(key = "organization_id", value = organizationId)
                addNonNullToRequest(key = "page", value = page)
                addNonNullToRequest(key = "client_id", value = clientId)
                addNonNullToRequest(key = "ordering", value = ordering)
                addNonNullToRequest(key = "direction", value = orderingDirection)
                // labelId is sent under the key tag_ids[], and activityIsOk under archived.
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
            onSuccess { ClientsListHandler(this@ClientRepository)(it) }
        }
    )

    @SuppressLint("Recycle")
    private fun queryEmails(contactId: String): List<String> {
        // A set drops duplicate addresses while keeping first-seen order. For example, a, b, a
        // gives [a, b].
        val emails = mutableSetOf<String>()
        // Selects Email rows for this contact id, with the id bound as a selection argument. A
        // null cursor yields an empty list.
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
        // Closed only after every row has been read.
        cursor.close()
        return emails.toList()
    }

    @SuppressLint("Recycle")
    private fun queryPhones(contactId: String): List<String> {
        // As with emails, a set keeps each number once. Two rows that yield the same string give a
        // single entry.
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

/**
 * Used by detachOrganization and editClient. It routes the server's client through save, so both
 * the cache and every table are updated.
 */
private suspend fun ClientRepository.saveClientUpdate(it: Client) {
    // The response's phones and email addresses are saved unchanged.
    save(it.copy(
        phones = it.phones,
        emails = it.emails
    ))
}
