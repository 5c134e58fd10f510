package app.adapter2

import adapter.ChangeStrategy
import adapter.ModelItem

/**
 * Keeps the given list itself, not a copy. Positions are absolute, and subtracting
 * referenceStartPosition gives the local index.
 */
open class ListItemProvider<Item : ModelItem<*>>(private val _items: MutableList<Item> = ArrayList()) : AdapterHolder<Item>() {

    override val items: List<Item> get() = _items

    override fun size(): Int = _items.size

    override fun get(position: Int): Item {
        return _items[position]
    }

    override fun getPosition(identifier: Long): Int {
        return _items.indexOfFirst { it.identifier == identifier }
    }

    override fun insert(position: Int, item: Item, referenceStartPosition: Int) {
        // Replaces the slot, so the size is unchanged and a change is notified.
        _items[position - referenceStartPosition] = item
        getAdapter()?.notifyItemChanged(position)
    }

    override fun insertRange(fromPosition: Int, toPosition: Int, referenceStartPosition: Int) {
        // Moves one item: remove, then add at the target, e.g. local 2 to 5 shifts items 3..5 down
        // one.
        val index = fromPosition - referenceStartPosition
        val item = _items[index]
        _items.removeAt(index)
        _items.add(toPosition - referenceStartPosition, item)

        getAdapter()?.notifyItemMoved(fromPosition, toPosition)
    }

    override fun removeRange(position: Int, count: Int) {
        _items.removeAt(position - count)
        getAdapter()?.notifyItemRemoved(position)
    }

    override fun setWithStrategy(items: List<Item>, referenceStartPosition: Int, strategy: ChangeStrategy?) {
        // Old size must be read before the list is replaced.
        val oldSize = _items.size
        val newSize = items.size

        // Handed its own list, clearing first would empty the source, so the copy is skipped.
        if (items !== _items) {
            if (_items.isNotEmpty()) {
                _items.clear()
            }
            _items.addAll(items)
        }

        getAdapter()?.let{ adapter ->
            (strategy ?: ChangeStrategy.DEFAULT).apply(adapter, newSize, oldSize, referenceStartPosition)
        }
    }

    override fun removeAt(startPosition: Int) {
        // Count is taken before clearing, otherwise the notified range would be empty.
        val count = _items.size ; _items.clear()
        getAdapter()?.notifyItemRangeRemoved(startPosition, count)
    }

    override fun insertAllAt(insertPosition: Int, items: List<Item>, referenceStartPosition: Int) {
        _items.addAll(insertPosition - referenceStartPosition, items)
        getAdapter()?.notifyItemRangeInserted(insertPosition, items.size)
    }

    override fun addAll(items: List<Item>, referenceStartPosition: Int) {
        // The size before adding marks where the new range starts, e.g. offset 10 with 4 held
        // items notifies from 14.
        val referenceEndPosition = _items.size
        _items.addAll(items)
        getAdapter()?.notifyItemRangeInserted(referenceStartPosition + referenceEndPosition, items.size)
    }

}
