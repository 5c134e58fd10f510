/*
 * kotlinx.serialization body that nests the tag name and color_id under custom_tag, with both
 * fields optional.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TagRequest(@SerialName(value = "custom_tag") val customTag: TagBody) {
    @Serializable
    class TagBody(val name: String? = null, @SerialName("color_id") val colorId: Long? = null)
    companion object {
        /**
         * Both arguments default to null, so callers pass only the values they set.
         */
        fun create(name: String? = null, colorId: Long? = null): TagRequest {
            return TagRequest(TagBody(name = name, colorId = colorId))
        }
    }
}
