/*
 * Nests the optional name, color id and sort fields in a body that is serialized under the key
 * stage; create builds both layers in one call.
 */
package co.quateto.core.model.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StageRequest(@SerialName("stage") @JvmField val stage: StageRequestBody) {
    companion object {
        /**
         * Arguments go to the body by position, so their order must match the body constructor's.
         */
        fun create(name: String? = null, colorId: Long? = null, sort: Int? = null) =
            StageRequest(StageRequestBody(name,colorId, sort))
    }

    @Serializable
    class StageRequestBody(
        @SerialName("name") @JvmField val name: String? = null,
        @SerialName("color_id") @JvmField val colorId: Long? = null,
        @SerialName("sort") @JvmField val sort: Int? = null
    )
}
