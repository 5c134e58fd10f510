/*
 * Holds one shared funnel filter and search query for a kanban board and gives them, as flows, to
 * one data source per stage, cached by stage id. Changing either value calls setRefreshing(true)
 * on every cached stage. reloadAll calls setRefreshing(false) on each stage, and cancelAll resets
 * them and empties the cache.
 */
package app.deals.kanban

import co.quateto.deals.repository.FunnelFilter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

internal class DealsKanban2(private val parentJob: Job) {
    private val filter = MutableStateFlow<FunnelFilter?>(null)
    val searchQuery = MutableStateFlow<String?>(null)
    /**
     * This is an equality check against FunnelFilter.default, so any filter equal to the default
     * counts as inactive.
     */
    val filterActive = filter.map { it != FunnelFilter.default }
    // A search only counts once the query is longer than two characters
    val filteredOrSearched = combine(filterActive, searchQuery) { filterActive, searchActive ->
        filterActive || (searchActive?.length ?: 0) > 2
    }
    private val stageCache = mutableMapOf<Long, KanbanStageDataSource>()

    fun setFilter(newFilter: FunnelFilter) {
        // Setting the same filter again does nothing, so cached stages are not refreshed for it.
        if (filter.value != newFilter) {
            filter.value = newFilter
            stageCache.values.forEach { it.setRefreshing(true) }
        }
    }

    fun setSearchQuery(query: String?) {
        if (searchQuery.value != query) {
            searchQuery.value = query
            stageCache.values.forEach { it.setRefreshing(true) }
        }
    }

    fun getOrCreateStage(stageId: Long): KanbanStageDataSource {
        // Stages get filter.filterNotNull(), so they see no filter until setFilter has been called
        // once. Asking for a known stage id returns the cached instance.
        return stageCache.getOrPut(stageId) { KanbanStageDataSource(stageId, filter.filterNotNull(), searchQuery, parentJob) }
    }

    fun reloadAll() {
        stageCache.values.forEach { it.setRefreshing(false) }
    }

    fun cancelAll() {
        stageCache.values.forEach { it.reset() }
        // After the clear, the next getOrCreateStage builds a new source for each id.
        stageCache.clear()
    }
}
