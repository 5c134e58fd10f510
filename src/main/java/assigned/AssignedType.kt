/*
 * Maps each deeplink target kind to the EntityType the repository calls expect. The constant names
 * are what the parcel stores.
 */
package assigned

import com.belbero.model.properties.EntityType

enum class AssignedType(val entityType: EntityType) {
    CLIENT(entityType = EntityType.CLIENT),
    ORGANIZATION(entityType = EntityType.ORGANIZATION),
    FUNNEL(entityType = EntityType.FUNNEL),
    DEAL(entityType = EntityType.DEAL),
    ;
}
