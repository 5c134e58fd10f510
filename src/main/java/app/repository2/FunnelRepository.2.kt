package app.repository2

import org.koin.core.annotation.KoinInternalApi
import cache.LongKeyCache
import caching.updateCached
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.FunnelList
import co.quateto.core.model.crm.Stage
import co.quateto.core.model.crm.StagesSort
import com.belbero.networking.DataRequestBuilder
import com.belbero.networking.LoadResult
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

@OptIn(KoinInternalApi::class)
class FunnelRepository(
) {

    inner class EditStageHandler(
        private val funnelId: Long,
        private val stageId: Long,
    ) {
        /**
         * The edited stage is written into the cached funnel under funnelId, not cached on its
         * own.
         */
        suspend fun create(result: LoadResult.Success<Stage>): Unit =
            funnelCache.updateCached(
                key = funnelId,
                updatedPayload = ReplaceStagesFunction(result, stageId),
            )
    }

    inner class FlowByIdSource(private val funnelId: Long) {
        suspend fun create(): Flow<Funnel> = funnelCache.observe(funnelId).asFlow()
    }

    inner class FlowByIdStore(private val funnelId: Long) {
        suspend fun create(result: LoadResult.Success<Funnel>) {
            funnelCache.put(funnelId, result.payload)
        }
    }

    inner class FetchFunnelsRequest {
        suspend fun create(): List<Funnel> {
            val response = client.get("funnels")
            // A non-2xx status throws before the body is read, so an error response is never
            // decoded as a FunnelList.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            return response.body<FunnelList>().data
        }
    }

    inner class FunnelsRequestBuilder :
        (DataRequestBuilder<List<Funnel>>) -> Unit {

        override fun invoke(suspendRequest: DataRequestBuilder<List<Funnel>>) {
            // associateBy keeps the last funnel for a repeated id.
            suspendRequest.setOnSuccessBlock { result ->
                funnelCache.putAll(
                    result.payload.associateBy { it.id }
                )
            }
            // A failure still carries data, taken from getAllFunnels().
            suspendRequest.setOnErrorResultBlock { result: LoadResult.Failure<List<Funnel>> ->
                result.copy(data = getAllFunnels())
            }
        }
    }

    inner class FunnelsFlowMapper {
        fun funnelsFlow(): Flow<List<Funnel>> =
            funnelCache.observeAllEntries().map { it.values.toList() }
    }

    inner class FunnelsFlowStore {
        suspend fun create(result: LoadResult.Success<List<Funnel>>) {
            funnelCache.putAll(
                result.payload.associateBy { it.id }
            )
        }
    }

    class FunnelSortStages(
        private val sort: StagesSort,
    ) : (Funnel) -> Funnel {
        /**
         * Stages missing from sort.stageIds get sort -1 from indexOf and so come first. For
         * example, stageIds [7, 3] with stages 3, 7 and 9 gives sorts 1, 0 and -1, so the order is
         * 9, 7, 3.
         */
        override fun invoke(funnel: Funnel): Funnel =
            funnel.copy(
                stages = funnel.stages
                    .map { stage ->
                        stage.copy(sort = sort.stageIds.indexOf(stage.id))
                    }
                    .sortedBy { it.sort }
            )
    }

    class FunnelRemoveStage(
        private val stage: Stage
    ) : (Funnel) -> Funnel {

        /**
         * Any stage with the same id is dropped and the given stage is appended, so it appears
         * exactly once. The stable sortedBy keeps it after earlier stages that have an equal sort.
         */
        override fun invoke(funnel: Funnel): Funnel =
            funnel.copy(
                stages = funnel.stages.filter { it.id != stage.id }.plus(stage).sortedBy { it.sort }
            )
    }

    // Resolves the cache from the component's own scope, or from Koin's root scope otherwise.
    class FunnelCacheProvider(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : () -> LongKeyCache {
        override fun invoke(): LongKeyCache =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(LongKeyCache::class, qualifier, parameters)
    }

    class FunnelCacheLazy(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : () -> LongKeyCache {
        /**
         * The scope lookup runs again on every call.
         */
        override fun invoke(): LongKeyCache =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(LongKeyCache::class, qualifier, parameters)
    }

}
