/*
 * Header row for an entity type's fields list, with an action labelled from custom_fields_header
 * and a title that depends on the entity type.
 */
package app.fields.editing

import app.R
import app.feed.item.ActionItem
import com.belbero.model.properties.EntityType

class EntityTypeHeaderItem(
    private val entityType: EntityType
) : ActionItem() {

    override val type: Int = R.id.entity_type_header

    override val actionText: Int get() {
        return R.string.custom_fields_header
    }

    override val titleRes: Int get() {
        // DEAL and TASK share one title; every other type, UNKNOWN included, gets the general one.
        return when (entityType) {
            EntityType.DEAL, EntityType.TASK -> R.string.deal_task_fields
            else -> R.string.entity_fields
        }
    }

}

/** The header row whose button adds a field (EntityFieldsScreen). */
typealias AddFieldItem = EntityTypeHeaderItem
