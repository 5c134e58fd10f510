/*
 * Serializable property description with a name, PropertyType, DataType, and hidden and deleted
 * flags.
 */
package co.quateto.core.model

import com.belbero.model.properties.DataType
import com.belbero.model.properties.PropertyType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PropertyBody(
    val id: Long? = null,
    val name: String,
    val field: PropertyType,
    @SerialName("data_type")
    val dataType: DataType,
    val hidden: Boolean,
    val deleted: Boolean
)
