/*
 * A property definition decoded from JSON; every field but id has a default, and toPropertyId
 * derives the string key used to refer to it.
 */
package com.belbero.model.properties

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Property(
    val id: Long,
    val name: String = "",
    val field: PropertyType = PropertyType.CUSTOM,
    @SerialName("data_type")
    val dataType: DataType = DataType.UNKNOWN,
    val hidden: Boolean = false,
    @SerialName("entity_type")
    val entityType: EntityType = EntityType.UNKNOWN,
    val required: Boolean = false,
) {
    // Built-in properties have id -1 and are identified by their field name instead
    fun toPropertyId(): String =
        if (id == -1L) {
            // For id -1 and field FULL_NAME this yields "full_name"; for id 42 it yields "42".
            field.name.lowercase()
        } else id.toString()

    companion object
}
