/*
 * Talks to the profile status endpoints through an injected Ktor client. Clearing and setting the
 * status return a LoadResult built by suspendRequest. statusesFlow fetches the status list and
 * exposes it through flowRequest, backed by a cache of statuses keyed by id. In every request
 * block, a non-success HTTP status is thrown as a ResponseException.
 */
package userstatus

import cache.LongKeyCache
import com.belbero.model.user.UserStatus
import com.belbero.model.user.UserStatusRequest
import com.belbero.networking.LoadResult
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.TypeQualifier

class UserStatusRepository : KoinComponent {
    private val client by inject<HttpClient>()
    /**
     * The cache is resolved with a TypeQualifier for UserStatus, so it must be registered under
     * that qualifier.
     */
    private val statusCache by inject<LongKeyCache<UserStatus>>(TypeQualifier(UserStatus::class))

    suspend fun clearStatus(): LoadResult<Unit> = suspendRequest {
        val response = client.delete("profile/status")
        // The thrown exception carries the response and the full request URL.
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
    }

    suspend fun setStatus(statusId: Long): LoadResult<Unit> = suspendRequest {
        val response = client.put("profile/status") {
            setBody(UserStatusRequest(statusId))
        }
        if (!response.status.isSuccess()) throw ResponseException(response, response.request.url.toString())
    }

    fun statusesFlow() = flowRequest<List<UserStatus>>(
        {
            val response = client.get("profile/statuses")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<List<UserStatus>>()
        }
    ) {
        // Cached statuses, ordered by id
        flowBlock {
            // Null cache values are dropped before sorting, so entries {3: A, 1: B, 2: null} emit
            // [B, A].
            statusCache.observeAllEntries().map { it.values.filterNotNull().sortedBy { it.id } }
        }

        // Store freshly loaded statuses in the cache, keyed by id
        onSuccessBlock { result ->
            statusCache.putAll(result.payload.associateBy { it.id })
        }
    }
}
