/*
 * Pairs a list of Property values with a single EntityType.
 */
package co.quateto.core.model

import com.belbero.model.properties.EntityType
import com.belbero.model.properties.Property

class PropertiesTrackable(
    val entityType: EntityType,
    val properties: List<Property>,
)
