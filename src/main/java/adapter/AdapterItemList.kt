package adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * small wrapper around the items list from the [ItemAdapter]
 */
public interface AdapterItemList<Item : ModelItem<out RecyclerView.ViewHolder>> {
    /**
     * size the amount of items within our items
     *
     * @return the size of our list of items
     */
    public fun size(): Int

    /**
     * get item at the given position
     *
     * @param position the global position
     * @return the item at the given pos
     */
    public operator fun get(position: Int): Item

    /**
     * @return the list holding our items
     */
    public val items: List<Item>

    /**
     * find the position of an item
     *
     * @param identifier the identifier for the item for which we want to get the position
     * @return the position of the item
     */
    public fun getPosition(identifier: Long): Int

    /**
     * Add a number of items at the given position
     *
     * @param position the global position
     * @param items the items which should be added
     */
    public fun addAll(items: List<Item>, position: Int)

    /**
     * insert items at a given position
     *
     * @param position the position to insert the items to
     * @param items the items to insert
     */
    public fun insertAllAt(position: Int, items: List<Item>, payload: Int)

    /**
     * inserts a new item at the given position
     *
     * @param position the position to insert the item to
     * @param item the item to insert
     */
    public fun insert(position: Int, item: Item, payload: Int)

    /**
     * remove the item at the given position
     *
     * @param position the global position
     */
    public fun removeAt(position: Int)

    /**
     * removes a range of items
     *
     * @param position the position to start the removal from
     * @param itemCount the number of items to remove
     */
    public fun removeRange(position: Int, itemCount: Int)

    /**
     * sets a new list of items, notifying the changes with the given strategy
     *
     * @param position the global position
     * @param items the items to set
     */
    public fun setWithStrategy(items: List<Item>, position: Int, strategy: ChangeStrategy)

    /**
     * move the item from the old to the new position
     *
     * @param fromPosition the position where we retrieve the item from
     * @param toPosition the position where we add this item
     */
    public fun move(fromPosition: Int, toPosition: Int, payload: Int)
}
