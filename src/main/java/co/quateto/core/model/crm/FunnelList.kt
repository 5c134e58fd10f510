/*
 * Serializable response holding funnels in data alongside FunnelsMeta metadata.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.Serializable

@Serializable
data class FunnelList(
    val data: List<Funnel>,
    val meta: FunnelsMeta,
)
