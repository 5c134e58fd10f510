package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * defines the base of a mutable [ItemList]
 */
public interface MutableItemList<Model, Item : ModelItem<out RecyclerView.ViewHolder>> : ItemList<Item> {
    /**
     * adds all items provided by the param list to this list
     *
     * @param items the items to add
     */
    public fun addAll(items: List<Model>): MutableItemList<Model, Item>

    /**
     * inserts all items provided by the param list to this list at the given position
     *
     * @param position the position where to insert the items
     * @param items the items to add
     */
    public fun insertAll(position: Int, items: List<Model>): MutableItemList<Model, Item>

    /**
     * move the item from the old to the new position
     *
     * @param fromPosition the position where we retrieve the item from
     * @param toPosition the position where we add this item
     */
    public fun move(fromPosition: Int, toPosition: Int): MutableItemList<Model, Item>

    /**
     * removes the item at the given position
     *
     * @param position the position of the item to remove
     */
    public fun remove(position: Int): MutableItemList<Model, Item>

    /**
     * removes all items from this list
     */
    public fun clear(): MutableItemList<Model, Item>

    /**
     * set / replace the item for a given position
     *
     * @param position the global position
     * @param item the item which should be set at the given position
     */
    public operator fun set(position: Int, item: Model): MutableItemList<Model, Item>
}
