/*
 * Serializable funnel fields: stageNames and userIds use the keys "stage_names" and "user_ids",
 * and name has no default.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FunnelRequestBody(

    val name: String?,

    @SerialName(value = "stage_names")
    val stageNames: List<String>? = null,

    @SerialName(value = "user_ids")
    val userIds: List<Long>? = null

)
