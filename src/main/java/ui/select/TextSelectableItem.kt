/*
 * Selectable item that shows a primary and a secondary line of text from values the subclass
 * supplies, with a fixed layout and view type.
 */
package ui.select

import android.view.View
import android.widget.TextView

abstract class TextSelectableItem<Model>() : SelectableItem<Model>() {

    protected abstract val primaryText: CharSequence

    protected abstract val secondaryText: CharSequence

    override val layoutRes: Int = LayoutIds.textSelectableItem
    override val type: Int = Ids.textSelectableItem

    @Suppress("UNCHECKED_CAST")
    override fun getViewHolder(view: View): SelectableViewHolder<SelectableItem<Model>> {
        // The cast is unchecked because TextViewHolder is typed on TextSelectableItem rather than
        // on the declared SelectableItem type.
        return TextViewHolder<Model>(view, isMultiSelect) as SelectableViewHolder<SelectableItem<Model>>
    }

    class TextViewHolder<Model>(view: View, multiSelect: Boolean) :
        SelectableViewHolder<TextSelectableItem<Model>>(view, multiSelect) {

        private val primaryTextView: TextView = view.findViewById(Ids.primaryText)
        private val secondaryTextView: TextView = view.findViewById(Ids.secondaryText)

        override fun bindView(item: TextSelectableItem<Model>, payloads: List<Any>) {
            // The superclass call sets the checkbox and radio states before the two texts are
            // filled in.
            super.bindView(item, payloads)
            primaryTextView.text = item.primaryText
            secondaryTextView.text = item.secondaryText
        }
    }

}
