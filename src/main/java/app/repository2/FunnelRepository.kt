/*
 * Keeps an in-memory cache of CRM funnels and their stages in step with the server's funnel
 * endpoints, and loads stage colors into a separate cache. The non-suspend methods read or rewrite
 * the cached funnels directly. The suspend and Flow methods send an HTTP request through the
 * injected client, throw ResponseException on any non-2xx status, and write the result into the
 * cache in their onSuccess blocks. Stage changes reach the cache as Funnel-to-Funnel transforms,
 * such as FunnelSortStages and FunnelRemoveStage, passed to updateCached. The flow methods take
 * the values they emit from the store's observers, and the onSuccess writes are what feed those
 * observers.
 */
package app.repository2

import app.cache.flow.getAllCachedOrLoad
import app.cache.flow.updateCached
import cache.LongKeyCache
import co.quateto.core.model.crm.Color
import co.quateto.core.model.crm.DealsKanban
import co.quateto.core.model.crm.Funnel
import co.quateto.core.model.crm.FunnelList
import co.quateto.core.model.crm.FunnelPropertiesRequest
import co.quateto.core.model.crm.FunnelRequest
import co.quateto.core.model.crm.FunnelRequestBody
import co.quateto.core.model.crm.Stage
import co.quateto.core.model.crm.StageReplacement
import co.quateto.core.model.crm.StageRequest
import co.quateto.core.model.crm.StagesSort
import com.belbero.model.DataEnvelope
import com.belbero.networking.DataRequestBuilder
import com.belbero.networking.LoadResult
import com.belbero.networking.flowRequest
import com.belbero.networking.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.component.inject
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

/**
 * Collaborators are injected through KoinComponent with lazy delegates, so a started Koin context
 * must hold an HttpClient and both qualified LongKeyCache instances before any of them is first
 * used.
 */
class FunnelRepository : KoinComponent {

    private val apiClient: HttpClient by inject()

    /**
     * Keyed by funnel id. The named<Funnel>() qualifier tells it apart from colorStore, which has
     * the same cache type.
     */
    private val funnelStore: LongKeyCache<Funnel> by inject(named<Funnel>())

    private val colorStore: LongKeyCache<Color> by inject(named<Color>())

    /**
     * Scans the cache snapshot in iteration order and returns the first funnel that has a stage
     * with this id, or null when none does.
     */
    fun findFunnelByStageId(stageId: Long?): Funnel? {
        return funnelStore.snapshot().values.firstOrNull { funnel ->
            funnel.stages.any { stage -> stage.id == stageId }
        }
    }

    fun getFunnelById(funnelId: Long): Funnel? {
        return funnelStore.get(funnelId)
    }

    fun getAllFunnels(): List<Funnel> {
        return funnelStore.snapshot().values.toList()
    }

    /**
     * Flattens the stages of every cached funnel and returns the first one with a matching id. A
     * stage id shared by two funnels resolves to the one met first.
     */
    fun findStageById(stageId: Long): Stage? {
        return funnelStore.snapshot().values
            .flatMap { it.stages }
            .firstOrNull { it.id == stageId }
    }

    fun putFunnelInCache(funnel: Funnel) {
        funnelStore.put(funnel.id, funnel)
    }

    /**
     * Finds the owning funnel by scanning, so callers need not know the funnel id. When no cached
     * funnel holds the stage, nothing is written.
     */
    fun removeStageFromCache(stageId: Long) {
        val sourceFunnel = funnelStore.snapshot().values.firstOrNull { funnel ->
            funnel.stages.any { stage -> stage.id == stageId }
        }

        if (sourceFunnel != null) {
            funnelStore.updateCached(sourceFunnel.id) { funnel ->
                funnel.copy(stages = funnel.stages.filter { it.id != stageId })
            }
        }
    }

    fun evictFunnelFromCache(funnelId: Long) {
        funnelStore.remove(funnelId)
    }

    /**
     * Maps each cached funnel id to its stage ids, picks the first funnel sharing any id with
     * stagesSort, and applies FunnelSortStages to it. An empty stageIds array matches no funnel,
     * so the cache stays as it is.
     */
    fun reorderStages(stagesSort: StagesSort) {
        val dortaNexMap = funnelStore.snapshot()
            .mapValues { (_, funnel) ->
                funnel.stages.map(Stage::id)
            }

        // The funnel owning the sorted stages is the one sharing at least one stage id with them
        val funnelId =
            dortaNexMap.entries
                .firstOrNull { it.value.intersect(stagesSort.stageIds.toSet()).isNotEmpty() }?.key

        if (funnelId != null) {
            funnelStore.updateCached(funnelId, FunnelSortStages(stagesSort))
        }
    }

    /**
     * Upserts the stage into the funnel named by the stage's own funnelId. FunnelRemoveStage drops
     * any stage with the same id, appends this one and re-sorts by sort.
     */
    fun updateStageInCache(stage: Stage) {
        funnelStore.updateCached(stage.funnelId, FunnelRemoveStage(stage))
    }

    /**
     * Hands getAllCachedOrLoad a loader that fetches GET colors and, on success, writes every
     * color into colorStore.
     */
    suspend fun stageColors(): LoadResult<List<Color>> {
        return colorStore.getAllCachedOrLoad {
            suspendRequest({ apiClient.get("colors").body<List<Color>>() }) {
                onSuccess {
                    // Colors are keyed by id. A later color with the same id overwrites an
                    // earlier one.
                    colorStore.putAll(it.payload.associateBy { it.id })
                }
            }
        }
    }

    /**
     * Same shape as stageColors: the loader reads the data list of FunnelList from GET funnels and
     * stores each funnel under its id.
     */
    suspend fun funnels(): LoadResult<List<Funnel>> {
        return funnelStore.getAllCachedOrLoad {
            suspendRequest({ apiClient.get("funnels").body<FunnelList>().data }) {
                onSuccess {
                    funnelStore.putAll(it.payload.associateBy { it.id })
                }
            }
        }
    }

    /**
     * Builds a request flow with three parts: a network step that fetches the list, a flow block
     * that watches every cache entry, and a success block that fills the cache. On failure, the
     * result carries the funnels already cached as its data, so a screen can still show the last
     * known list.
     */
    fun funnelsFlow(): Flow<LoadResult<List<Funnel>>> {
        return flowRequest({
            val response = apiClient.request {
                url("funnels")
                method = HttpMethod.Get
            }
            // A non-2xx status becomes a ResponseException here instead of an attempt to parse the
            // body.
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<FunnelList>().data
        }) {
            setFlowBlock {
                // Entries whose value is null are dropped from each emitted list.
                funnelStore.observeAllEntries().map { it.values.filterNotNull() }
            }

            onSuccess {
                funnelStore.putAll(it.payload.associateBy { it.id })
            }

            setOnErrorResultBlock { result ->
                result.copy(data = getAllFunnels())
            }
        }
    }

    /**
     * Fetches one funnel and stores it under the requested funnelId, not under the id in the
     * response body.
     */
    fun flowById(funnelId: Long): Flow<LoadResult<Funnel>> {
        return flowRequest({
            val response = apiClient.request {
                url("funnels/$funnelId")
                method = HttpMethod.Get
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Funnel>()
        }) {
            // Nothing is emitted while the funnel is absent from the cache.
            setFlowBlock {
                funnelStore.observe(funnelId).filterNotNull()
            }

            onSuccess {
                funnelStore.put(funnelId, it.payload)
            }
        }
    }

    /**
     * The funnel leaves the cache only after the server accepts the DELETE. A failed call leaves
     * it cached.
     */
    suspend fun deleteById(funnelId: Long): LoadResult<Unit> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels/$funnelId")
                method = HttpMethod.Delete
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }) {
            onSuccess {
                funnelStore.remove(funnelId)
            }
        }
    }

    /**
     * Sends the new name, then copies only the name from the response into the cached funnel.
     * Stages and other fields keep their cached values.
     */
    suspend fun editFunnel(funnelId: Long, name: String): LoadResult<Funnel> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels/$funnelId")
                setBody(FunnelRequest(FunnelRequestBody(name = name)))
                method = HttpMethod.Put
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Funnel>()
        }) {
            onSuccess {
                funnelStore.updateCached(funnelId) { funnel -> funnel.copy(name = it.payload.name) }
            }
        }
    }

    /**
     * The id list the server returns, not propertyIds, becomes the cached visiblePropertiesIds.
     */
    suspend fun editFunnelVisibleProperties(
        funnelId: Long,
        propertyIds: List<Long>
    ): LoadResult<List<Long>> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels/$funnelId/custom_properties")
                setBody(FunnelPropertiesRequest(propertyIds))
                method = HttpMethod.Put
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<Long>>>().data
        }) {
            onSuccess {
                funnelStore.updateCached(funnelId) { funnel -> funnel.copy(visiblePropertiesIds = it.payload) }
            }
        }
    }

    /**
     * On success, EditStageHandler swaps the returned stage in for the cached stage whose id is
     * stageId.
     */
    suspend fun editStage(
        funnelId: Long,
        stageId: Long,
        body: StageRequest?
    ): LoadResult<Stage> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels/$funnelId/deal_stages/$stageId")
                setBody(body)
                method = HttpMethod.Put
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Stage>()
        }) {
            onSuccess { EditStageHandler(funnelId, stageId).create(it) }
        }
    }

    /**
     * The body names the stage that takes over from the deleted one. The cache removal looks the
     * stage up across all funnels by stageId rather than by funnelId. replacementStageId is not
     * applied to the cache.
     */
    suspend fun deleteStage(
        funnelId: Long,
        stageId: Long,
        replacementStageId: Long
    ): LoadResult<Unit> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels/$funnelId/deal_stages/$stageId")
                setBody(StageReplacement(replacementStageId))
                method = HttpMethod.Delete
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            Unit
        }) {
            onSuccess {
                removeStageFromCache(stageId)
            }
        }
    }

    /**
     * The created stage is upserted with FunnelRemoveStage, so it lands at the position its sort
     * value gives.
     */
    suspend fun createStage(funnelId: Long, body: StageRequest?): LoadResult<Stage> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels/$funnelId/deal_stages")
                setBody(body)
                method = HttpMethod.Post
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Stage>()
        }) {
            onSuccess {
                funnelStore.updateCached(funnelId, FunnelRemoveStage(it.payload))
            }
        }
    }

    /**
     * Stores the created funnel under the id the server assigned in the response.
     */
    suspend fun createFunnel(body: FunnelRequest): LoadResult<Funnel> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels")
                setBody(body)
                method = HttpMethod.Post
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Funnel>()
        }) {
            onSuccess {
                funnelStore.put(it.payload.id, it.payload)
            }
        }
    }

    /**
     * The same StagesSort is sent and then reused by reorderStages, which finds the funnel by its
     * stage ids. funnelId only forms the URL.
     */
    suspend fun updateStagesOrder(funnelId: Long, stageIds: List<Long>): LoadResult<Unit> {
        val body = StagesSort(stageIds.toTypedArray())

        return suspendRequest({
            val response = apiClient.request {
                url("funnels/$funnelId/deal_stages/sort")
                setBody(body)
                method = HttpMethod.Put
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            Unit
        }) {
            onSuccess {
                reorderStages(body)
            }
        }
    }

    /**
     * The new cached flag is the inverse of funnel.favorite as passed in. The cached value is not
     * read.
     */
    suspend fun switchFunnelFavorite(funnel: Funnel): LoadResult<Unit> {
        return suspendRequest({
            // A favorite funnel is unmarked with DELETE, any other one is marked with POST.
            val response = if (funnel.favorite) {
                apiClient.delete("funnels/${funnel.id}/favorite")
            } else {
                apiClient.post("funnels/${funnel.id}/favorite")
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            Unit
        }) {
            onSuccess {
                funnelStore.updateCached(funnel.id) { it.copy(favorite = !funnel.favorite) }
            }
        }
    }

    /**
     * The whole Funnel is sent as the body. On success the argument itself is cached, since the
     * response body is not read.
     */
    suspend fun saveFunnel(funnel: Funnel): LoadResult<Unit> {
        return suspendRequest({
            val response = apiClient.request {
                url("funnels/${funnel.id}")
                setBody(funnel)
                method = HttpMethod.Put
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            Unit
        }) {
            onSuccess {
                funnelStore.put(funnel.id, funnel)
            }
        }
    }

    /**
     * Reads the working deals of one funnel and returns the kanban columns from the response.
     * Nothing is cached and no success block is set.
     */
    suspend fun stagesSummaryByFunnelId(funnelId: Long): LoadResult<List<DealsKanban.Column>> {
        return suspendRequest({
            val response = apiClient.request {
                url("deals")
                parameter("per", "0")
                parameter("funnel_id", funnelId.toString())
                parameter("state", "working")
                method = HttpMethod.Get
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DealsKanban>().data
        })
    }

    /**
     * Replaces the stage whose id equals stageId with the payload, even when the payload carries
     * another id. If no cached stage has that id, the stage list stays the same.
     */
    inner class EditStageHandler(
        private val funnelId: Long,
        private val stageId: Long,
    ) {
        suspend fun create(result: LoadResult.Success<Stage>): Unit =
            funnelStore.updateCached(funnelId) { funnel ->
                funnel.copy(stages = funnel.stages.map { stage -> if (stage.id == stageId) result.payload else stage })
            }
    }

    /**
     * Produces the same cache flow as the flow block in flowById.
     */
    inner class FlowByIdSource(private val funnelId: Long) {
        suspend fun create(): Flow<Funnel> = funnelStore.observe(funnelId).filterNotNull()
    }

    /**
     * Stores the payload under the funnelId given to the constructor, not under the payload's own
     * id.
     */
    inner class FlowByIdStore(private val funnelId: Long) {
        suspend fun create(result: LoadResult.Success<Funnel>) {
            funnelStore.put(funnelId, result.payload)
        }
    }

    /**
     * Fetches the funnel list with a plain GET and throws ResponseException on a non-2xx status.
     */
    inner class FetchFunnelsRequest {
        suspend fun create(): List<Funnel> {
            val response = apiClient.get("funnels")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            return response.body<FunnelList>().data
        }
    }

    /**
     * Configures a DataRequestBuilder the same way funnelsFlow does. Success fills the cache by
     * id, and failure falls back to the cached funnels as data.
     */
    inner class FunnelsRequestBuilder :
        (DataRequestBuilder<List<Funnel>>) -> Unit {

        override fun invoke(suspendRequest: DataRequestBuilder<List<Funnel>>) {
            suspendRequest.setOnSuccessBlock { result ->
                funnelStore.putAll(
                    result.payload.associateBy { it.id }
                )
            }
            suspendRequest.setOnErrorResultBlock { result: LoadResult.Failure<List<Funnel>> ->
                result.copy(data = getAllFunnels())
            }
        }
    }

    inner class FunnelsFlowMapper {
        fun funnelsFlow(): Flow<List<Funnel>> =
            funnelStore.observeAllEntries().map { it.values.filterNotNull() }
    }

    inner class FunnelsFlowStore {
        suspend fun create(result: LoadResult.Success<List<Funnel>>) {
            funnelStore.putAll(
                result.payload.associateBy { it.id }
            )
        }
    }

    /**
     * Gives each stage the index of its id in sort.stageIds as its new sort, then orders by it.
     * For stageIds [7, 3, 5] and stages 3, 5, 7, 9, the sorts become 1, 2, 0 and -1, so the order
     * is 9, 7, 3, 5. A stage missing from the array gets -1 and goes first.
     */
    class FunnelSortStages(
        private val sort: StagesSort,
    ) : (Funnel) -> Funnel {
        override fun invoke(funnel: Funnel): Funnel =
            funnel.copy(
                stages = funnel.stages
                    .map { stage ->
                        stage.copy(sort = sort.stageIds.indexOf(stage.id))
                    }
                    .sortedBy { it.sort }
            )
    }

    /**
     * Drops any stage with the same id, appends the given one and sorts by sort. sortedBy is
     * stable, so on a tie the appended stage follows the others. With id 1 at sort 0, adding id 2
     * at sort 0 gives the order 1, 2.
     */
    class FunnelRemoveStage(
        private val stage: Stage
    ) : (Funnel) -> Funnel {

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
    ) : () -> LongKeyCache<Funnel> {
        /**
         * Looks up the raw LongKeyCache class narrowed by the given qualifier, on each invoke.
         */
        @OptIn(org.koin.core.annotation.KoinInternalApi::class)
        override fun invoke(): LongKeyCache<Funnel> =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(LongKeyCache::class, qualifier, parameters)
    }

    /**
     * Resolves exactly as FunnelCacheProvider does, anew on each invoke. Nothing is held between
     * calls.
     */
    class FunnelCacheLazy(
        private val component: KoinComponent,
        private val qualifier: Qualifier?,
        private val parameters: ParametersDefinition?
    ) : () -> LongKeyCache<Funnel> {
        @OptIn(org.koin.core.annotation.KoinInternalApi::class)
        override fun invoke(): LongKeyCache<Funnel> =
            (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
                .get(LongKeyCache::class, qualifier, parameters)
    }
}
