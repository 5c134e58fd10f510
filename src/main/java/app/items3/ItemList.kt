/*
 * Keeps one adapter's items in a flat list and tells that adapter about each edit. Every mutating
 * method changes the backing list first, then calls the matching notify method if the adapter is
 * still reachable. Callers pass global positions plus previousItemCount, the number of items
 * before this list in the whole adapter; it is subtracted to get local indexes, while
 * notifications use global positions.
 */
package app.items3

import adapter.AdapterItemList
import adapter.ItemAdapter
import adapter.ChangeStrategy
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * default [AdapterItemList] implementation to hold a flat list of items.
 */
internal class ItemList<Item : DecoratedItem<*>>() : AdapterItemList<Item> {

    /**
     * Held weakly so the list does not keep the adapter alive; once it is collected, edits still
     * apply but no notifications are sent.
     */
    private var adapterRef: WeakReference<ItemAdapter<Item>>? = null

    private val items: MutableList<Item> = ArrayList()

    private var notifyEnabled = true

    fun setAdapter(adapter: ItemAdapter<Item>?) {
        if (adapter == null) return
        adapterRef = WeakReference(adapter)
    }

    val adapter: ItemAdapter<Item>?
        get() = adapterRef?.get()

    override val items2: List<Item>
        get() = items

    override fun get(position: Int): Item {
        return items[position]
    }

    /**
     * Linear scan that returns the local index of the first item with a matching id, or -1 when
     * none matches.
     */
    override fun getPosition(identifier: Long): Int {
        items.forEachIndexed { index, item ->
            if(item.getId() == identifier){
                return index
            }
        }
        return -1
    }

    override fun size(): Int {
        return items.size
    }

    override fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    override fun add(
        items: List<Item>,
        previousItemCount: Int
    ) {
        // Size is read before appending so the notification starts at the old end: with 4 items
        // and previousItemCount 2, appending 3 reports 3 inserted at 6.
        val size = this.items.size
        this.items.addAll(items)
        //call adapter to notify
        adapter?.notifyItemRangeInserted(
            size + previousItemCount, items.size
        )
    }

    override fun removeItems(
        from: Int,
        count: Int,
        previousItemCount: Int
    ) {
        // Caps the count at the items left from the local start: with 5 items, previousItemCount
        // 10, from 12 and count 10, removeCount is min(10, 3) = 3, so local index 2 is removed
        // three times.
        val removeCount = min(count, (items.size - from + previousItemCount))
        for (i in 0 until removeCount) {
            items.removeAt(from - previousItemCount)
        }
        //call adapter to notify
        adapter?.notifyItemRangeRemoved(from, removeCount)
    }

    override fun set(
        position: Int,
        item: Item,
        previousItemCount: Int
    ) {
        val oldItem: Item = items.set(position - previousItemCount, item)
        //call adapter to notify
        adapter?.notifyItemChanged(
            position,
            item.getChangePayload(oldItem)
        )
    }

    override fun set(
        items: List<Item>,
        previousItemCount: Int,
        strategy: ChangeStrategy?
    ) {
        // Both counts are taken before the backing list changes, because the strategy needs the
        // new and the old size.
        val newItemCount = items.size
        val originalItemCount = this.items.size
        //remove all existing elements
        if (items !== this.items) {
            if (!this.items.isEmpty()) {
                this.items.clear()
            }
            this.items.addAll(items)
        }
        //either just notify we changed the dataset, or be a bit more fancy and calculate what happened
        //asynchronously and then apply the changes
        adapter?.run {
            (strategy ?: ChangeStrategy.MOVE_STRATEGY).apply(
                this,
                newItemCount,
                originalItemCount,
                previousItemCount
            )
        }
    }

    override fun removeAllItems(
        previousItemCount: Int
    ) {
        val size = items.size
        this.items.clear()
        //call adapter to notify
        adapter?.notifyItemRangeRemoved(previousItemCount, size)
    }

    override fun add(
        position: Int,
        items: List<Item>,
        previousItemCount: Int
    ) {
        this.items.addAll(position - previousItemCount, items)
        //call adapter to notify
        adapter?.notifyItemRangeInserted(position, items.size)
    }

    override fun move(
        fromPosition: Int,
        toPosition: Int,
        previousItemCount: Int
    ) {
        val fromIndex = fromPosition - previousItemCount
        val item = items[fromIndex]
        // The item is removed before it is reinserted, so toPosition is read as an index into the
        // list without the moved item.
        items.removeAt(fromIndex)
        items.add(toPosition - previousItemCount, item)
        //call adapter to notify
        adapter?.notifyItemMoved(fromPosition, toPosition)
    }

    override fun remove(
        position: Int,
        previousItemCount: Int
    ) {
        items.removeAt(position - previousItemCount)
        //call adapter to notify
        adapter?.notifyItemRemoved(position)
    }

}
