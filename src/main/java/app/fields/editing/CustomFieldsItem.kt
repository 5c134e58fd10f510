/*
 * Builds a list row that sums up one entity type's custom fields: its icon, its plural title, and
 * the field names joined into one line, or a placeholder text when there are none. Identity comes
 * from the entity type alone, while equality also compares the field names. So a list with the
 * same entity type but changed names is seen as the same row with new content.
 */
package app.fields.editing

import adapter.ItemAdapter
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.R
import app.items3.DecoratedItem
import app.ui.ContextUtils.hashOf
import com.belbero.model.properties.EntityType

class CustomFieldsItem(
    val entityType: EntityType,
    private val customFields: List<String>
) : DecoratedItem<CustomFieldsItem.CustomFieldsViewHolder>() {

    override val type: Int = R.id.custom_fields_item

    override val layoutRes: Int = R.layout.custom_fields_item

    /**
     * Gives one stable id per entity type, so such a row keeps its id across updates.
     */
    override fun generateId(): Long {
        return entityType.hashCode().toLong()
    }

    override fun getViewHolder(v: View): CustomFieldsViewHolder {
        return CustomFieldsViewHolder(v)
    }

    /**
     * Also compares the field-name list, so adding or renaming a field makes the row differ and
     * rebind.
     */
    override fun equals(other: Any?): Boolean {
        return other === this ||
            other is CustomFieldsItem && other.entityType == entityType && other.customFields == customFields
    }

    override fun hashCode(): Int {
        return hashOf(entityType, customFields)
    }

    class CustomFieldsViewHolder(
        itemView: View
    ) : ItemAdapter.ViewHolder<CustomFieldsItem>(itemView) {

        private val iconView: AppCompatImageView = itemView.findViewById(R.id.icon)
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val valueView: TextView = itemView.findViewById(R.id.value)

        override fun bindView(
            item: CustomFieldsItem,
            payloads: List<Any>
        ) {
            iconView.setImageResource(item.entityType.iconRes)
            titleView.setText(item.entityType.titleMultipleRes)
            // Joins names with the default ", " separator, so ["Budget", "Source"] becomes
            // "Budget, Source". An empty list shows the no_custom_fields text instead.
            valueView.text = if (item.customFields.isEmpty()) {
                valueView.context.getString(R.string.no_custom_fields)
            } else {
                item.customFields.joinToString()
            }
        }

        override fun unbindView(item: CustomFieldsItem) {
        }

    }

}
