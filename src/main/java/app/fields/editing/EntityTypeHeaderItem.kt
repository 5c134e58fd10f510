package app.fields.editing

import app.R
import app.feed.item.ActionItem
import com.belbero.model.properties.EntityType

class EntityTypeHeaderItem(
    private val entityType: EntityType
) : ActionItem() {

    override val type: Int = R.id.entity_type_header

    override fun getActionText(): Int {
        return R.string.custom_fields_header
    }

    /**
     * Deals and tasks share one title. Every other entity type, UNKNOWN included, uses the generic
     * title.
     */
    override fun getTitleRes(): Int {
        return when (entityType) {
            EntityType.DEAL, EntityType.TASK -> R.string.deal_task_fields
            else -> R.string.entity_fields
        }
    }

}
