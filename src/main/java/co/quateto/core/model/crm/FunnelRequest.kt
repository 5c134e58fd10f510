/*
 * Wraps a FunnelRequestBody so that it serializes under a "funnel" key, and create builds both
 * layers from optional fields.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class FunnelRequest(
    @SerialName(value = "funnel")
    val body : FunnelRequestBody
) {

    companion object {

        fun create(
            name : String? = null,
            stageNames : List<String>? = null,
            userIds : List<Long>? = null
        ) : FunnelRequest {
            // Arguments pass through unchanged, so create(name = "X") leaves stageNames and
            // userIds null.
            return FunnelRequest(
                body = FunnelRequestBody(
                    name = name,
                    stageNames = stageNames,
                    userIds = userIds
                )
            )
        }

    }

}
