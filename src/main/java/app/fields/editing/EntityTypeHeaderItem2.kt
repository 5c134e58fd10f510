/*
 * Section header row whose view holder fills one title from the string_3 format, with an argument
 * picked from the item's entity type.
 */
package app.fields.editing

import android.view.View
import android.widget.TextView
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import com.belbero.model.properties.EntityType

class EntityTypeHeaderItem2(private val entityType: EntityType) : DecoratedItem<EntityTypeHeaderItem2.ViewHolder>() {

    override val layoutRes: Int = R.layout.i_menu_3
    override val type: Int = R.id.item_section_header

    override fun getViewHolder(v: View): ViewHolder = ViewHolder(v)

    class ViewHolder(itemView: View) : FastAdapter.ViewHolder<EntityTypeHeaderItem2>(itemView) {

        private val titleView = itemView.findViewById<TextView>(R.id.tv_title)

        // Nothing needs clearing, because bindView overwrites the title on every bind.
        override fun unbindView(item: EntityTypeHeaderItem2) {
        }

        override fun bindView(item: EntityTypeHeaderItem2, payloads: List<Any>) {
            // Only DEAL and TASK get a label, from string_1 and string_4. Every other entity type
            // passes an empty string into the string_3 format.
            titleView.text = titleView.context.getString(
                R.string.string_3,
                when (item.entityType) {
                    EntityType.DEAL -> titleView.context.getString(R.string.string_1)
                    EntityType.TASK -> titleView.context.getString(R.string.string_4)
                    else -> ""
                }
            )
        }
    }
}
