package co.quateto.deals.repository

import kotlinx.serialization.Serializable

@Serializable
data class KanbanFilter(
    val funnelId: Long,
    val filters: Map<Long, FunnelFilter>
) {

    /**
     * Funnels without a stored entry fall back to FunnelFilter.default.
     */
    fun getFunnelFilter(funnelId: Long): FunnelFilter = filters[funnelId] ?: FunnelFilter.default

    companion object {
        val default = KanbanFilter(-1, emptyMap())
    }
}
