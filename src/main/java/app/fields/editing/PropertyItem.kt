/*
 * List row for one property, with markers for hidden, deleted and reorderable state. A single
 * CustomEventHook, made by createTouchAdapter, wires three inputs on each bound
 * PropertyViewHolder. A touch down on the drag handle starts a drag. The actions button and a tap
 * on the row each pass the row's PropertyItem to their own callback. Equality and the generated id
 * depend only on the wrapped property, so hidden and editing do not change a row's identity.
 */
package app.fields.editing

import adapter.ItemAdapter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.items3.DecoratedItem
import com.belbero.model.properties.Property
import com.belbero.model.properties.PropertyType
import com.mikepenz.fastadapter.listeners.CustomEventHook

class PropertyItem(
    val property: Property,
    val hidden: Boolean = property.hidden,
    val editing: Boolean = false
) : DecoratedItem<PropertyItem.PropertyViewHolder>() {

    companion object {

        fun createTouchAdapter(
            startDrag: (PropertyViewHolder) -> Unit,
            actionsClick: (PropertyItem) -> Unit,
            itemClick: (PropertyItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return PropertyItemAdapter(startDrag, actionsClick, itemClick)
        }

        private class PropertyItemAdapter(
            val startDrag: (PropertyViewHolder) -> Unit,
            val actionsClick: (PropertyItem) -> Unit,
            val itemClick: (PropertyItem) -> Unit
        ) : CustomEventHook<DecoratedItem<*>>() {

            /**
             * Matches the exact class only, so subclasses of PropertyViewHolder and every other
             * holder return null and get no listeners.
             */
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                return if (viewHolder.javaClass == PropertyViewHolder::class.java) {
                    val propertyViewHolder = viewHolder as PropertyViewHolder
                    propertyViewHolder.itemView
                } else null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                // The unchecked cast relies on onBind returning a view only for
                // PropertyViewHolder.
                val holder = viewHolder as PropertyViewHolder
                holder.dragMarker.setOnTouchListener(DragTouchListener(startDrag, holder))
                holder.actions.setOnClickListener(ActionsClickListener(holder, actionsClick))
                holder.itemView.setOnClickListener(ItemClickListener(holder, itemClick))
            }

        }

        private class DragTouchListener(
            val startDrag: (PropertyViewHolder) -> Unit,
            val holder: PropertyViewHolder
        ) : View.OnTouchListener {

            /**
             * Starts the drag on the first touch instead of after a long press. Returning false
             * leaves the event unconsumed, so the view's other touch handling still runs.
             */
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startDrag(holder)
                }
                return false
            }

        }

        private class ActionsClickListener(
            val holder: PropertyViewHolder,
            val actionsClick: (PropertyItem) -> Unit
        ) : View.OnClickListener {

            override fun onClick(v: View) {
                // Looks the item up at click time, not at attach time, so a recycled holder
                // reports the item it shows now. A null or non-PropertyItem result does nothing.
                val item = ItemAdapter.getHolderItem(holder) as? PropertyItem
                if (item != null) {
                    actionsClick(item)
                }
            }

        }

        private class ItemClickListener(
            val holder: PropertyViewHolder,
            val itemClick: (PropertyItem) -> Unit
        ) : View.OnClickListener {

            override fun onClick(v: View) {
                val item = ItemAdapter.getHolderItem(holder) as? PropertyItem
                if (item != null) {
                    itemClick(item)
                }
            }

        }

    }

    override val type: Int = R.id.property_item

    override val layoutRes: Int = R.layout.property_item

    /**
     * Derives the id from the property's hash widened to Long, so two rows with equal properties
     * get the same id.
     */
    override fun generateId(): Long {
        return hashCode().toLong()
    }

    override fun getViewHolder(v: View): PropertyViewHolder {
        return PropertyViewHolder(v)
    }

    /**
     * Does not compare hidden and editing, so two rows that differ only there count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || other is PropertyItem && other.property == property
    }

    override fun hashCode(): Int {
        return property.hashCode()
    }

    class PropertyViewHolder(
        itemView: View
    ) : ItemAdapter.ViewHolder<PropertyItem>(itemView) {

        private val nameView: TextView = itemView.findViewById(R.id.title)
        private val typeView: TextView = itemView.findViewById(R.id.value)
        val actions: Button = itemView.findViewById(R.id.actions)
        val dragMarker: View = itemView.findViewById(R.id.drag_handle)
        private val visibilityMarker: View = itemView.findViewById(R.id.visibility_marker)
        private val deletionMarker: View = itemView.findViewById(R.id.deletion_marker)

        override fun bindView(item: PropertyItem, payloads: List<Any>) {
            val property = item.property
            var propertyName: CharSequence = property.name
            val propertyType = property.field
            val dataType = property.dataType
            val context = typeView.context

            // Shows the hidden marker only when the row is not also deleted, so the deletion
            // marker alone shows when both apply.
            visibilityMarker.visibility = if (item.hidden && !item.deleted) View.VISIBLE else View.GONE
            deletionMarker.visibility = if (item.deleted) View.VISIBLE else View.GONE

            // A custom field on a DEAL can be dragged but a built-in DEAL field cannot. A deleted
            // row hides the handle in every case.
            dragMarker.visibility = if (!item.deleted && property.isReorderable()) View.VISIBLE else View.GONE
            // Shows the actions button if any one of the four conditions holds. A required
            // property with id -1 that is neither hidden nor deleted gets no button.
            actions.visibility = if (item.hidden || item.deleted || property.isOptional() || property.isPersisted()) View.VISIBLE else View.GONE

            if (item.deleted) {
                val string = SpannableString(propertyName)
                // Strikes through the whole name, from index 0 to its length.
                string.setSpan(StrikethroughSpan(), 0, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                propertyName = string
            }

            nameView.text = propertyName

            // The order matters: deleted wins over everything, then any non-custom field shows the
            // generic field label, and only custom fields show their data type title.
            typeView.text = if (item.deleted) {
                context.getString(R.string.property_deleted)
            } else if (propertyType != PropertyType.CUSTOM) {
                context.getString(R.string.property_field)
            } else {
                context.getString(dataType.titleRes)
            }

        }

        override fun unbindView(item: PropertyItem) {
        }

    }

    /** A row marked for deletion on save ([editing]). */
    val deleted: Boolean get() = editing

    /**
     * Rows are bound again whenever the list is set, so a row whose decoration changed needs no
     * more than that.
     */
    fun refresh() = Unit
}
