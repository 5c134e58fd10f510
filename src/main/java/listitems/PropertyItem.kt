/*
 * Shows a Property as a checkable list row with its name, data type title and a checkbox, and
 * keeps the selection state in the item. The view holder only copies item state into views. The
 * hook built by createCheckEvent writes user toggles back into the item and notifies the caller,
 * so the item, not the checkbox, holds the state across rebinding.
 */
package listitems

import adapter.ItemAdapter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.funnel2.R
import app.items3.DecoratedItem
import com.google.android.material.checkbox.MaterialCheckBox
import com.belbero.model.properties.Property
import app.ui.hashCodeOf
import com.mikepenz.fastadapter.listeners.CustomEventHook

class PropertyItem(
    val property: Property,
    private var selected: Boolean
) : DecoratedItem<PropertyItem.PropertyViewHolder>() {

    override val layoutRes: Int
        get() = R.layout.item_property

    override val type: Int = R.id.property_item

    override var isSelected: Boolean
        get() = selected
        set(value) {
            selected = value
        }

    /**
     * Equality uses property plus hasSameContent, while hashCode uses property alone, so equal
     * items still hash the same.
     */
    override fun equals(other: Any?): Boolean =
        other === this ||
                other is PropertyItem &&
                other.property == property &&
                hasSameContent(other)

    override fun hashCode(): Int = hashCodeOf(property)

    override fun generateId(): Long = property.id

    override fun getViewHolder(v: View): PropertyViewHolder = PropertyViewHolder(v)

    class PropertyViewHolder(view: View) : ItemAdapter.ViewHolder<PropertyItem>(view) {

        private val nameView: TextView = view.findViewById(R.id.title)
        private val dataTypeView: TextView = view.findViewById(R.id.subtitle)

        val checkBox: MaterialCheckBox = view.findViewById(R.id.check_box)

        override fun bindView(item: PropertyItem, payloads: List<Any>) {
            nameView.text = item.property.name
            dataTypeView.setText(item.property.dataType.titleRes)
            // Setting isChecked here fires the listener from createCheckEvent. That listener
            // returns early because the item already holds this value, so binding never calls
            // onCheck.
            checkBox.isChecked = item.isSelected
        }

        override fun unbindView(item: PropertyItem) {}
    }

    companion object {

        fun createCheckEvent(onCheck: () -> Unit): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as PropertyViewHolder
                    // A tap anywhere on the row toggles the checkbox, which then runs the
                    // checked-change listener below.
                    viewHolder.itemView.setOnClickListener {
                        viewHolder.checkBox.isChecked = !viewHolder.checkBox.isChecked
                    }
                    viewHolder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                        val item =
                            ItemAdapter.getHolderItem(viewHolder) as PropertyItem? ?: return@setOnCheckedChangeListener
                        // Skips changes that only mirror the item's state, such as those made
                        // during bindView, so onCheck runs only for real toggles.
                        if (item.isSelected == isChecked) return@setOnCheckedChangeListener
                        item.isSelected = isChecked
                        onCheck()
                    }
                }

                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Matches only the exact PropertyViewHolder class, so subclasses and other
                    // holders get no hook.
                    return if (viewHolder.javaClass == PropertyViewHolder::class.java) {
                        (viewHolder as PropertyViewHolder).itemView
                    } else null
                }
            }
    }
}
