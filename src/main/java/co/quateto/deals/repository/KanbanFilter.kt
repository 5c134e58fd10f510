package co.quateto.deals.repository

import kotlinx.serialization.Serializable

@Serializable
data class KanbanFilter(
    val funnelId: Long,
    val filters: Map<Long, FunnelFilter>
) {

    /**
     * Funnels without a stored entry fall back to FunnelFilter.DEFAULT.
     */
    fun getFunnelFilter(funnelId: Long): FunnelFilter = filters[funnelId] ?: FunnelFilter.DEFAULT

    companion object {
        val DEFAULT = KanbanFilter(-1, emptyMap())
    }
}
