/*
 * Models the payload for a deal write, with every field optional so a caller fills in only what it
 * wants to send.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each properties element is encoded with PropertyRequestSerializer instead of a generated
 * serializer.
 */
@Serializable
class DealRequestBody(
    val name: String? = null,
    @SerialName("deal_cost") val dealCost: String? = null,
    @SerialName("stage_id") val stageId: Long? = null,
    val state: DealState? = null,
    val properties: List<@Serializable(with = PropertyRequestSerializer::class) PropertyRequest>? = null
)
