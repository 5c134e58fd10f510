/*
 * Holds a deal filter made of a state, a participant list and lists of tag ids grouped under Long
 * keys.
 */
package co.quateto.deals.repository

import co.quateto.core.model.DealState
import com.belbero.model.user.User
import kotlinx.serialization.Serializable

@Serializable
data class FunnelFilter(
    val state: DealState,
    val participants: List<User>,
    val tags: Map<Long, List<Long>>
) {
    /**
     * A key that maps to an empty list still counts as unfiltered.
     */
    fun isUnfiltered() = state == DealState.WORKING && participants.isEmpty() && tags.values.all { it.isEmpty() }

    companion object {
        val default = FunnelFilter(DealState.WORKING, emptyList(), emptyMap())
    }
}
