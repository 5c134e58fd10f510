package app.organization

import app.db.dao.AnnotationDao
import app.mapper.OrganizationMapper
import app.params.addNonNullToRequest
import app.user.UserRepository
import co.quateto.core.api.ApiV3Service
import co.quateto.core.model.OrganizationRequest
import co.quateto.core.model.OrganizationsResponse
import com.belbero.model.contact.Organization
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Reads and writes organizations on the server; every organization the server returns is kept in
 * the organizations table.
 */
class OrganizationRepository : KoinComponent {

    private val apiService: ApiV3Service by inject()

    private val client: HttpClient by inject()

    /** Owners are saved before their organizations, whose rows refer to them. */
    private val userRepository: UserRepository by inject()

    /** The organizations table. */
    private val organizationDao: AnnotationDao by inject()

    /**
     * One page of organizations whose name or INN matches [name]; [requestLast] is the id of the
     * last organization already loaded (null for the first page).
     */
    suspend fun organizations(
        name: String?,
        requestLimit: Int,
        requestLast: Long? = null,
        sortedBy: String? = null,
        sort: String? = null,
    ): LoadResult<List<Organization>> = suspendRequest(
        requestBlock = {
            val response = client.get("organizations") {
                // Parameters whose value is null are left out of the query.
                addNonNullToRequest(key = "name", value = name)
                addNonNullToRequest(key = "limit", value = requestLimit)
                addNonNullToRequest(key = "last", value = requestLast)
                addNonNullToRequest(key = "sorted_by", value = sortedBy)
                addNonNullToRequest(key = "sort", value = sort)
            }
            // Non-2xx responses fail the request
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<OrganizationsResponse>().data
        },
        builderBlock = {
            onSuccess { saveAll(it.payload) }
        }
    )

    /**
     * Every organization matching [query]; a null query lists them all.
     */
    suspend fun search(query: String?): LoadResult<List<Organization>> = suspendRequest(
        requestBlock = {
            val response = client.get("organizations") {
                addNonNullToRequest(key = "query", value = query)
            }
            // Non-2xx responses fail the request
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<OrganizationsResponse>().data
        },
        builderBlock = {
            onSuccess { saveAll(it.payload) }
        }
    )

    /**
     * The organization the server returns is saved locally.
     */
    suspend fun getById(id: Long): LoadResult<Organization> = suspendRequest(
        requestBlock = { apiService.organization(id).data },
        builderBlock = { onSuccess { save(it.payload) } }
    )

    suspend fun create(request: OrganizationRequest): LoadResult<Organization> = suspendRequest(
        requestBlock = { apiService.createOrganization(request).data },
        builderBlock = { onSuccess { save(it.payload) } }
    )

    suspend fun editById(id: Long, organization: OrganizationRequest): LoadResult<Organization> = suspendRequest(
        requestBlock = { apiService.editOrganization(id, organization).data },
        builderBlock = { onSuccess { save(it.payload) } }
    )

    suspend fun save(organization: Organization) {
        organization.user?.let { userRepository.saveUser(it) }
        organizationDao.insert(item = OrganizationMapper.toEntity(organization, organization.id))
    }

    private suspend fun saveAll(organizations: List<Organization>) {
        userRepository.saveUsers(organizations.mapNotNull { it.user })
        organizationDao.insertAll(items = organizations.map { OrganizationMapper.toEntity(it, it.id) })
    }

    /**
     * Drops the organization from the local table only; the server is not asked.
     */
    suspend fun removeLocal(id: Long) {
        organizationDao.removeAnnotation(id)
    }
}
