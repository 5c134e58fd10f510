/*
 * Request item pairing a property id with an untyped value, serialized by
 * PropertyRequestSerializer.
 */
package co.quateto.core.model

import com.belbero.model.properties.PropertyType
import kotlinx.serialization.Serializable

@Serializable(with = PropertyRequestSerializer::class)
class PropertyRequest(
    val id: Long,
    val value: Any?,
    val field: PropertyType? = null
) {
    companion object {

        /**
         * Wraps one request, with field left null, in a single-element list.
         */
        fun create(id: Long, value: Any?): List<PropertyRequest> {
            return listOf(PropertyRequest(id = id, value = value))
        }
    }
}
