/*
 * Keeps the users assigned to a client, organization, funnel or deal in step between the server
 * and a local table. Assign, unassign and list calls go through HttpClient to a path chosen per
 * entity type. Only a successful reply updates the local rows, through the success handler passed
 * to suspendRequest. The cache reads, fetchAssigned and fetchCount, never touch the network and
 * turn any failure into an empty list or zero. Local rows are keyed by the lowercased enum name
 * plus the entity id, so DEAL with id 7 becomes "deal" and 7.
 */
package app.repository2

import co.quateto.core.model.AssignUsersRequest
import co.quateto.core.model.AssignUsersResponse
import co.quateto.core.model.toAssignedUser
import com.belbero.model.AssignedUser
import com.belbero.model.DataEnvelope
import com.belbero.model.properties.EntityType
import com.belbero.model.user.User
import com.belbero.networking.LoadResult
import com.belbero.networking.suspendRequest
import app.db.dao.ChapterDao
import app.chats.converter.DatabaseTransactions
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import app.mapper.AssignedUserMapper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.user.UserRepository

/**
 * Dependencies come from Koin through by inject(), which is lazy, so each field is looked up on
 * first use rather than when the repository is built.
 */
class AssignedRepository : KoinComponent {

    private val client: HttpClient by inject()

    private val preferences: DatabaseTransactions by inject()

    private val localSource: ChapterDao by inject()

    private val database: UserRepository by inject()

    /**
     * Builds rows from the local user cache rather than from the server reply, so the result holds
     * only what getCachedUsers returns for these ids.
     */
    private fun toAssignedUsers(ids: List<Long>): List<AssignedUser> {
        val user = database.getCachedUsers(ids)

        return user.map { AssignedUser(it.id, it.displayName, it.avatarColor, it.avatarLetters, it.imageUrl) }
    }

    /**
     * Reads only the first page, offset 0, of the cached rows for this entity; any exception from
     * the DAO or the mapper yields an empty list instead of propagating.
     */
    suspend fun fetchAssigned(type: EntityType, id: Long, limit: Int = 5): List<AssignedUser> {
        return runCatching {
            val entityType = type.name.lowercase()
            AssignedUserMapper.toModels(localSource.loadChapterPage(entityType, id, 0))
        }
            .getOrElse { emptyList() }
    }

    /**
     * A failing query reports 0, so a caller cannot tell an error from an entity with no rows.
     */
    suspend fun fetchCount(type: EntityType, id: Long): Int {
        return runCatching {
            localSource.countChapters(type.name.lowercase(), id)
        }.getOrElse { 0 }
    }

    suspend fun saveAssigned(
        type: EntityType,
        id: Long,
        users: List<AssignedUser>,
        replace: Boolean = false,
    ) {
        // Both steps run inside one runInTransaction block. With replace set, every existing row
        // for the entity is deleted before the mapped rows are passed to deleteMissing.
        preferences.runInTransaction {
            if (replace) {
                localSource.deleteChapters(type.name.lowercase(), id)
            }
            localSource.deleteMissing(
                users.map { AssignedUserMapper.toEntity(type.name.lowercase(), id, it) }
            )
        }
    }

    suspend fun assignUsers(
        type: EntityType,
        id: Long,
        userIds: List<Long>,
    ): LoadResult<AssignUsersResponse> {
        // Entity types other than the four listed throw before any request is sent. A non-2xx
        // status becomes a ResponseException carrying the request URL, so only successful replies
        // reach body decoding.
        return suspendRequest({
            val path = when (type) {
                EntityType.CLIENT -> "clients/$id/users/assign"
                EntityType.ORGANIZATION -> "organizations/$id/users/assign"
                EntityType.FUNNEL -> "funnels/$id/users/assign"
                EntityType.DEAL -> "deals/$id/users/assign"
                else ->
                    throw IllegalArgumentException("Assign users on $type is not supported")
            }
            val response = client.post(path) {
                setBody(AssignUsersRequest(userIds))
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<AssignUsersResponse>()
        }) {
            onSuccess {
                // The cache is merged rather than replaced, because replace is false. The rows are
                // built from the requested ids, not from the response body.
                saveAssigned(type, id, toAssignedUsers(userIds), false)
            }
        }
    }

    suspend fun loadAssignedUsers(
        type: EntityType,
        id: Long,
        limit: Int = 30,
        unassigned: Boolean = false,
        userId: Long = -1,
        query: String? = null,
    ): LoadResult<List<User>> {
        return suspendRequest({
            val path = when (type) {
                EntityType.CLIENT -> "clients/$id/users"
                EntityType.ORGANIZATION -> "organizations/$id/users"
                EntityType.FUNNEL -> "funnels/$id/users"
                EntityType.DEAL -> "deals/$id/users"
                else ->
                    throw IllegalArgumentException("$type don't have assigned users")
            }
            // limit is always sent. The other three parameters are added only when set: unassigned
            // when true, id when userId is positive, and query when it is not blank. For example,
            // userId 12 and query "ann" add id=12 and query=ann.
            val response = client.get(path) {
                parameter("limit", limit.toString())
                if (unassigned) {
                    parameter("unassigned", unassigned.toString())
                }
                if (userId > 0) {
                    parameter("id", userId.toString())
                }
                if (!query.isNullOrBlank()) {
                    parameter("query", query)
                }
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<User>>>().data
        }) {
            // Returned users are saved in every successful case. Assigned rows are written only
            // when unassigned is false, and the cached list is replaced only when userId is
            // exactly -1.
            onSuccess { (result) ->
                database.saveUsers(result)
                if (!unassigned) {
                    // Without a single-user filter the result replaces the cached list
                    saveAssigned(type, id, result.map { it.toAssignedUser() }, userId == -1L)
                }
            }
        }
    }

    suspend fun unassignUsers(
        type: EntityType,
        id: Long,
        userIds: List<Long>,
    ): LoadResult<AssignUsersResponse> {
        return suspendRequest({
            val path = when (type) {
                EntityType.CLIENT -> "clients/$id/users/unassign"
                EntityType.ORGANIZATION -> "organizations/$id/users/unassign"
                EntityType.FUNNEL -> "funnels/$id/users/unassign"
                EntityType.DEAL -> "deals/$id/users/unassign"
                else ->
                    throw IllegalArgumentException("Unassign users from $type is not supported")
            }
            val response = client.post(path) {
                setBody(AssignUsersRequest(userIds))
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<AssignUsersResponse>()
        }) {
            onSuccess {
                // Removes only the listed users' rows for this entity and leaves its other cached
                // rows in place.
                localSource.deleteChaptersByIds(type.name.lowercase(), id, userIds)
            }
        }
    }
}
