/*
 * Serializable body sending the visible property ids under the custom_property_ids key.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FunnelPropertiesRequest(
    @SerialName("custom_property_ids")
    val visiblePropertiesIds: List<Long>,
)
