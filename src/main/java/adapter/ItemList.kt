package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * defines the bases for an [ItemList]
 */
public interface ItemList<Item : ModelItem<out RecyclerView.ViewHolder>> {
    /**
     * the adapter this list belongs to
     */
    public val adapter: ItemAdapter<Item>?

    /**
     * the items contained in this list
     */
    public val items: List<Item>

    /**
     * set the adapter this list belongs to
     *
     * @param adapter the adapter this list belongs to
     */
    public fun setAdapter(adapter: ItemAdapter<Item>)

    /**
     * @return the number of items in this list
     */
    public fun size(): Int

    /**
     * @return the order of this list
     */
    public val order: Int

    /**
     * get the [ModelItem] by a given position
     *
     * @param position the global position
     * @return the ModelItem for the given position
     */
    public operator fun get(position: Int): Item

    /**
     * get the [ModelItem] by a given position
     *
     * @param position the global position
     * @return the ModelItem for the given position
     */
    public fun getItem(position: Int): Item = get(position)

    /**
     * find the position of an item
     *
     * @param item the item for which we want to get the position
     * @return the position of the item
     */
    public fun indexOf(item: Item): Int

    /**
     * find the position of an item
     *
     * @param identifier the identifier for the item for which we want to get the position
     * @return the position of the item
     */
    public fun getPosition(identifier: Long): Int

    /**
     * Remove the item of the given position from this list
     *
     * @param position the position of this item
     */
    public fun removeAt(position: Int)
}
