/*
 * Serializable deal summary holding a deal count and total cost, both required when decoding.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DealsMeta(
    @SerialName("deals_count") val dealsCount: Int,
    @SerialName("deals_cost") val dealsCost: Double
)
