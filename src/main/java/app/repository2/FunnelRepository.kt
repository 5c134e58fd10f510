package app.repository2

import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.Stage
import co.quateto.core.model.crm.StagesSort
import com.belbero.networking.download
import com.belbero.networking.postSuccess
import cache.LongKeyCache
import caching.updateCached
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Repository for funnels and their stages.
 *
 * Requests go through the API client; after a successful response the local
 * funnel cache is updated to match.
 *
 * @property client HTTP client for API requests.
 * @property funnelCache Local cache of funnels keyed by funnel id.
 */
class FunnelRepository(
    private val client: HttpClient,
    private val funnelCache: LongKeyCache<Funnel>,
) {

    suspend fun createFunnel(funnel: Funnel) = download {
        client.post("funnels") {
            contentType(ContentType.Application.Json)
            setBody(funnel)
        }.bodyOrThrow<Funnel>()
    }
        .postSuccess { result -> funnelCache.put(result.payload.id, result.payload) }

    suspend fun switchFunnelFavorite(funnel: Funnel) = download {
        // A favorite funnel is unmarked with DELETE, any other one is marked with POST.
        if (funnel.favorite) {
            client.delete("funnels/${funnel.id}/favorite").bodyOrThrow<Unit>()
        } else {
            client.post("funnels/${funnel.id}/favorite").bodyOrThrow<Unit>()
        }
    }
        .postSuccess { funnelCache.updateCached(funnel.id) { it.copy(favorite = !funnel.favorite) } }

    suspend fun createStage(funnelId: Long, stage: Stage) = download {
        client.post("funnels/$funnelId/stages") {
            setBody(stage)
        }.bodyOrThrow<Stage>()
    }
        .postSuccess { result ->
            funnelCache.updateCached(funnelId) { funnel -> funnel.copy(stages = (funnel.stages + result.payload).sortedBy { it.sort }) }
        }

    suspend fun updateStagesOrder(sort: StagesSort) = download {
        client.patch("funnels/${sort.funnelId}/stages/sort") {
            setBody(sort)
        }.bodyOrThrow<Unit>()
    }
        .postSuccess { reorderStages(sort) }

    suspend fun deleteById(funnelId: Long) = download {
        client.delete("funnels/$funnelId").bodyOrThrow<Unit>()
    }
        .postSuccess { evictFunnelFromCache(funnelId) }

    suspend fun deleteStage(stageId: Long) = download {
        client.delete("funnels/stages/$stageId").bodyOrThrow<Unit>()
    }
        .postSuccess { removeStageFromCache(stageId) }

    suspend fun editFunnel(funnelId: Long, funnel: Funnel) = download {
        client.put("funnels/$funnelId") {
            setBody(funnel)
        }.bodyOrThrow<Funnel>()
    }
        .postSuccess { result -> funnelCache.put(funnelId, result.payload) }

    suspend fun editFunnelVisibleProperties(funnelId: Long, properties: List<Long>) = download {
        client.put("funnels/$funnelId/visible_properties") {
            setBody(properties)
        }.bodyOrThrow<List<Long>>()
    }
        .postSuccess { result -> funnelCache.updateCached(funnelId) { funnel -> funnel.copy(visibleProperties = result.payload) } }

    suspend fun editStage(funnelId: Long, stageId: Long, stage: Stage) = download {
        client.put("stages") {
            setBody(stage)
        }.bodyOrThrow<Stage>()
    }
        .postSuccess { result ->
            funnelCache.updateCached(funnelId) { funnel -> funnel.copy(stages = (funnel.stages.filterNot { it.id == stageId } + result.payload).sortedBy { it.sort }) }
        }

    fun reorderStages(sort: StagesSort) =
        funnelCache.updateCached(sort.funnelId) { funnel ->
            funnel.copy(
                stages = funnel.stages.map {
                    it.copy(
                        sort = sort.stageIds.indexOf(it.id).takeIf { index -> index > 0 }?.toLong() ?: it.sort
                    )
                }
            )
        }

    /**
     * Evicts a funnel from the local cache.
     *
     * @param funnelId The ID of the funnel to evict
     */
    fun evictFunnelFromCache(funnelId: Long) = funnelCache.evict(funnelId)

    /**
     * Removes a stage from its parent funnel's cached stages list.
     *
     * @param stageId The ID of the stage to remove from the cache
     */
    fun removeStageFromCache(stageId: Long) {
        // Only the first cached funnel holding the stage is updated. If no cached funnel holds it,
        // the cache is left unchanged.
        val cachedFunnel = funnelCache.allCached().firstOrNull { cached -> cached.stages.any { it.id == stageId } } ?: return
        funnelCache.updateCached(cachedFunnel.id) { funnel ->
            funnel.copy(stages = funnel.stages.filterNot { it.id == stageId })
        }
    }

    /**
     * Reads the response body, throwing [ResponseException] for a non-success status.
     */
    private suspend inline fun <reified T> HttpResponse.bodyOrThrow(): T {
        // The status is checked before body(), so an error response is never deserialized as T.
        if (!status.isSuccess()) {
            throw ResponseException(this, request.url.toString())
        }
        return body()
    }
}
