/*
 * Fetches kanban deals and per-stage deal metadata over HTTP with an HttpClient injected through
 * Koin. Both calls send the same query and filter parameters. Each turns a non-successful status
 * into a ResponseException and returns the data field of a DataEnvelope. All of this runs inside
 * suspendRequest.
 */
package app.deals.kanban

import app.params.addCollectionToRequest
import co.quateto.core.model.crm.Deal
import co.quateto.core.model.crm.DealsMeta
import co.quateto.deals.repository.FunnelFilter
import com.belbero.model.DataEnvelope
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class KanbanRepository : KoinComponent {
    /**
     * by inject resolves the client lazily on first use, so a missing binding fails at the first
     * request, not at construction.
     */
    private val api by inject<HttpClient>()

    suspend fun fetchDealsByStage(
        stageId: Long,
        query: String?,
        filter: FunnelFilter,
        cursorId: Long?,
        cursorFavorite: Boolean?,
        cursorLastMessageAt: DateTime?,
        limit: Int,
    ) = suspendRequest {
        val response = api.get("preview/deals") {
            parameter("stage_id", stageId)
            // Ktor's parameter skips null values, so a null query or cursor field is left out of
            // the URL.
            parameter("query", query)
            parameter("cursor[id]", cursorId)
            parameter("cursor[favorite]", cursorFavorite)
            // The DateTime is sent as its toString, which for Joda is ISO 8601.
            parameter("cursor[last_message_at]", cursorLastMessageAt)
            parameter("limit", limit)
            // The enum name is lowercased, so a constant named OPEN would be sent as "open".
            parameter("state", filter.state.name.lowercase())
            addCollectionToRequest("user_ids[]", filter.participants.map { it.id })
            // Each tag's value is a collection, and flatten merges them into one list sent under
            // tag_ids[].
            addCollectionToRequest("tag_ids[]", filter.tags.map { it.value }.flatten())
        }
        // Non-successful statuses fail before the envelope is decoded
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<Deal>>>().data
    }

    suspend fun fetchDealsMetaByStage(
        stageId: Long,
        query: String?,
        filter: FunnelFilter,
    ) = suspendRequest {
        // Here the stage id is part of the path, and no cursor or limit is sent, so the metadata
        // reflects only the query, state, participant and tag filters.
        val response = api.get("deal_stages/$stageId/deals_meta") {
            parameter("query", query)
            parameter("state", filter.state.name.lowercase())
            addCollectionToRequest("user_ids[]", filter.participants.map { it.id })
            addCollectionToRequest("tag_ids[]", filter.tags.map { it.value }.flatten())
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<DealsMeta>>().data
    }
}
