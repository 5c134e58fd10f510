package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Defines the hook called whenever an item gets selected, or deselected
 */
public interface SelectionListener<Item : ModelItem<out RecyclerView.ViewHolder>> {
    /**
     * Callback which will get called when a item's selection state changes.
     *
     * @param item the selected/deselected item.
     * @param selected the selection state of the item.
     */
    public fun onSelectionChanged(item: Item, selected: Boolean)
}
