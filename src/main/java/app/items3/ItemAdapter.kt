package app.items3

import adapter.ChangeStrategy
import adapter.IdentifiableSupport
import adapter.MutableItemList
import app.adapter2.NegativeIdGenerator
import java.lang.ref.WeakReference

class ItemAdapter<Item : DecoratedItem<*>>() : MutableItemList<Item, Item> {

    /**
     * A weak reference, so this list does not keep the adapter alive. Without an adapter, every
     * offset below is 0 and local equals global.
     */
    private var adapterRef: WeakReference<adapter.ItemAdapter<Item>>? = null

    /** order of this [MutableItemList] */
    private var order = -1

    /** the internal wrapped itemList which holds the real data */
    private val items: ItemList<Item> = ItemList()

    /** the identifier of this adapter to identify items without real ids */
    private var itemHandler: IdentifiableSupport<Item> = NegativeIdGenerator()

    /**
     * Convenience method to set a new set of items.
     */
    override fun setItems(items: List<Item>): ItemAdapter<Item> =
        setItemsInternal(items, true)

    /**
     * Convenience method to clear old items and add the given items
     */
    fun setItemsInternal(
        items: List<Item>,
        notify: Boolean
    ): ItemAdapter<Item> {
        // Ids are assigned first. Listeners are told before the list changes, so items2 still
        // shows the old contents to them.
        itemHandler.identifyAll(items)
        getAdapter()?.eventListeners?.forEach {
            it.onItemsSet(items, notify)
        }
        val preItemCount = getAdapter()?.getPreItemCount(order) ?: 0
        this.items.set(
            items,
            preItemCount,
            ChangeStrategy.MOVE_STRATEGY
        )
        return this
    }

    /**
     * Remove [items] items starting from position [position]
     *
     * @param position the global position
     * @param items    the number of items which should be removed
     */
    override fun removeRange(
        position: Int,
        items: Int
    ): ItemAdapter<Item> {
        // Positions here are already global, so the offset is looked up at the position rather
        // than by order.
        val preItemCount = getAdapter()?.getPreItemCountAt(position) ?: 0
        this.items.removeItems(position, items, preItemCount)
        return this
    }

    /**
     * Remove the item at position [position]
     *
     * @param position the global position
     */
    override fun remove(position: Int): ItemAdapter<Item> {
        val preItemCount = getAdapter()?.getPreItemCountAt(position) ?: 0
        this.items.remove(position, preItemCount)
        return this
    }

    /**
     * Add the given items to the end of the adapter
     *
     * @param items the items to add
     */
    override fun addAll(items: List<Item>): ItemAdapter<Item> = addItems(items)

    /**
     * Add the given items to the end of the adapter
     *
     * @param items the items to add
     */
    override fun addItems(items: List<Item>): ItemAdapter<Item> {
        // An empty list assigns no ids and sends no notification.
        if (items.isNotEmpty()) {
            itemHandler.identifyAll(items)
            val preItemCount = getAdapter()?.getPreItemCount(order) ?: 0
            this.items.add(items, preItemCount)
        }
        return this
    }

    /**
     * Add the given items to the given position in the adapter
     *
     * @param position the global position to add the items
     * @param items    the items to add
     */
    override fun insertAll(
        position: Int,
        items: List<Item>
    ): ItemAdapter<Item> = insertItems(position, items)

    /**
     * Add the given items to the given position in the adapter
     *
     * @param position the global position to add the items
     * @param items    the items to add
     */
    override fun insertItems(
        position: Int,
        items: List<Item>
    ): ItemAdapter<Item> {
        // position is global and is passed through unchanged.
        if (!items.isEmpty()) {
            itemHandler.identifyAll(items)
            val preItemCount = getAdapter()?.getPreItemCount(order) ?: 0
            this.items.add(position, items, preItemCount)
        }
        return this
    }

    /**
     * Looks up by id, so it returns the local index of the first matching item or -1.
     */
    override fun indexOf(item: Item): Int = getPosition(item.getId())

    override fun toGlobalPosition(position: Int): Int {
        // For example, 3 items before this adapter turn local 2 into global 5.
        return position + (getAdapter()?.getPreItemCount(order) ?: 0)
    }

    override fun clear(): ItemAdapter<Item> {
        val preItemCount = getAdapter()?.getPreItemCount(order) ?: 0
        items.removeAllItems(preItemCount)
        // The adapter is told to clear only after the range-removed notification has been sent.
        getAdapter()?.notifyClear()
        return this
    }

    override fun setOrder(order: Int) {
        this.order = order
    }

    override fun getOrder(): Int = order

    override fun set(
        position: Int,
        item: Item
    ): ItemAdapter<Item> = setItem(position, item)

    /**
     * Set the given items to the given global position in the adapter
     *
     * @param position the global position to add the items
     * @param item     the item to set
     */
    override fun setItem(
        position: Int,
        item: Item
    ): ItemAdapter<Item> {
        // The item gets an id before it is stored, as with the bulk adds.
        itemHandler.identify(item)
        items.set(position, item, getAdapter()?.getPreItemCountAt(position) ?: 0)
        return this
    }

    fun isEmpty(): Boolean = items.isEmpty()

    override fun getPosition(identifier: Long): Int = items.getPosition(identifier)

    override val items2: List<Item>
        get() = items.items2


    /**
     * Returns the [IdentifiableSupport] used to identify items.
     */
    override fun getItemHandler(): IdentifiableSupport<Item> = itemHandler

    override fun setAdapter(adapter: adapter.ItemAdapter<Item>?) {
        // A null adapter is ignored here and in the list, so both keep their earlier references.
        items.setAdapter(adapter)
        if (adapter == null) return
        adapterRef = WeakReference(adapter)
    }

    override fun getAdapter(): adapter.ItemAdapter<Item>? = adapterRef?.get()

    override fun move(
        fromPosition: Int,
        toPosition: Int
    ): MutableItemList<Item, Item> {
        // The offset is taken at fromPosition and used for both positions.
        val preItemCount = getAdapter()?.getPreItemCountAt(fromPosition) ?: 0
        items.move(fromPosition, toPosition, preItemCount)
        return this
    }

    /**
     * The position is local, with no offset applied, unlike set, remove and move, which take
     * global positions.
     */
    override fun getItem(position: Int): Item = items.get(position)

    override fun size2(): Int = items.size()

}
