/*
 * Defines a serializable body that sends a list of property values for one entity type.
 */
package co.quateto.core.model

import com.belbero.model.properties.EntityType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The entity_type key names the kind of entity that all listed properties belong to.
 */
@Serializable
class EditPropertiesRequest(

    @SerialName("entity_type")
    val entityType: EntityType,

    val properties: List<PropertyBody>

)
