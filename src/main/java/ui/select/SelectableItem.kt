/*
 * Defines a list item that wraps a model and shows either a checkbox or a radio button for its
 * selection state, plus click hooks that change that state through the adapter's select extension.
 * Subclasses supply the model, its id and whether multi-select is on. The view holder takes the
 * same flag to decide which control is visible and which one shows the check. The companion's
 * defaultHooks toggle selection on row or checkbox taps, while toggleHooks move a single selection
 * on row or radio taps.
 */
package ui.select

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.ui.hashCodeOf
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton
import com.mikepenz.fastadapter.listeners.EventHook

abstract class SelectableItem<Model>() : DecoratedItem<SelectableItem.SelectableViewHolder<SelectableItem<Model>>>(), DecorationHolder {

    abstract val model: Model

    init {
        // Set in init so every subclass starts selectable without having to set it itself.
        isSelectable = true
    }

    /**
     * The adapter id comes straight from modelId, so two items built for the same model share an
     * id.
     */
    protected override fun generateId(): Long = modelId

    protected abstract val modelId : Long

    protected abstract val isMultiSelect: Boolean

    /**
     * Equality needs both the same model and the same decorations, while hashCode uses only the
     * model; this stays consistent because equal items always have equal models.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true
        if (other !is SelectableItem<*>)
            return false

        val isNotSameModel = other.model != model
        val isNotSameDecorations = other.decorations != decorations

        return !isNotSameModel && !isNotSameDecorations
    }

    override fun hashCode(): Int {
        return hashCodeOf(model)
    }

    /**
     * multiSelect is fixed at construction, so the visibility chosen in init stays the same while
     * the holder is reused.
     */
    abstract class SelectableViewHolder<Item : DecoratedItem<*>>(view: View, private val multiSelect: Boolean) : CoroutineViewHolder<Item>(view) {
        val checkbox: MaterialCheckBox = view.findViewById(Ids.checkbox)
        val radioButton: MaterialRadioButton = view.findViewById(Ids.radioButton)

        init {
            checkbox.visibility = if (multiSelect) View.VISIBLE else View.GONE
            radioButton.visibility = if (multiSelect) View.GONE else View.VISIBLE
        }

        /**
         * Only the visible control can show a check: with multiSelect false, the checkbox is
         * always unchecked and the radio button mirrors isSelected.
         */
        override fun bindView(item: Item, payloads: List<Any>) {
            checkbox.isChecked = multiSelect && item.isSelected
            radioButton.isChecked = !multiSelect && item.isSelected
        }

    }

    companion object {

        /**
         * Both hooks toggle selection, one for a tap on the whole row and one for a tap on the
         * checkbox.
         */
        fun defaultHooks(): List<EventHook<DecoratedItem<*>>> {
            return listOf(
                SelectionClickHook(pickView = ItemViewPicker),
                SelectionClickHook(pickView = CheckBoxPicker)
            )
        }

        /**
         * Both hooks move the selection to the tapped item and never clear it on a repeated tap.
         */
        fun toggleHooks(): List<EventHook<DecoratedItem<*>>> {
            return listOf(
                SingleSelectClickHook(pickView = RowViewPicker),
                SingleSelectClickHook(pickView = RadioButtonPicker)
            )
        }

        private object ItemViewPicker : (RecyclerView.ViewHolder) -> View? {
            override fun invoke(viewHolder: RecyclerView.ViewHolder): View? {
                return viewHolder.itemView
            }
        }

        private object CheckBoxPicker : (RecyclerView.ViewHolder) -> View? {
            override fun invoke(viewHolder: RecyclerView.ViewHolder): View? {
                // Holders of other types yield null, so the hook gets no view from them.
                val selectionHolder = viewHolder as? SelectableViewHolder<*> ?: return null
                return selectionHolder.checkbox
            }
        }

        private object RowViewPicker : (RecyclerView.ViewHolder) -> View? {
            override fun invoke(viewHolder: RecyclerView.ViewHolder): View? {
                return viewHolder.itemView
            }
        }

        private object RadioButtonPicker : (RecyclerView.ViewHolder) -> View? {
            override fun invoke(viewHolder: RecyclerView.ViewHolder): View? {
                val selectionHolder = viewHolder as? SelectableViewHolder<*> ?: return null
                return selectionHolder.radioButton
            }
        }
    }

}
