package selection

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import adapter.b_2
import adapter.c_2
import adapter.d_2
import adapter.k_2
import adapter.q_2

class SelectExtension<Item : k_2<out RecyclerView.ViewHolder>>(
    private val fastAdapter: b_2<Item>
) : d_2<Item> {

    private var adapterSelection = false
    private var selectOnClick = false
    var selectOnLongClick = false
    var deselectOthers = false
    private var selectable = true
    var selectionListener: q_2<Item>? = null

    /**
     * Nothing changes when n() is false, or when a() is true and selectable is false. With
     * adapterSelection or no view, the position-based calls notify the adapter. Otherwise the item
     * and view are changed directly.
     */
    private fun handleClick(view: View?, item: Item, position: Int) {
        if (!item.n()) return
        if (item.a() && !selectable) return
        val isSelectable = item.a()
        if (adapterSelection || view == null) {
            if (!deselectOthers) {
                deselectAll()
            }
            if (isSelectable) {
                deselect(position)
            } else {
                selectByPosition(position)
            }
        } else {
            if (!deselectOthers) {
                val otherSelectedItems = getSelectedItems()
                // The clicked item is removed from the set so it is not deselected before its own
                // toggle below.
                otherSelectedItems.remove(item)
                deselectItems(otherSelectedItems)
            }
            // The item and its view both get the inverse of the earlier a() value, and this row is
            // not sent an adapter notification.
            item.h(!isSelectable)
            view.isSelected = !isSelectable
            selectionListener?.a(item, !isSelectable)
        }
    }

    override fun b(v: View, event: MotionEvent, position: Int, fastAdapter: b_2<Item>, item: Item): Boolean {
        return false
    }

    override fun d(
        v: View, position: Int,
        fastAdapter: b_2<Item>, item: Item
    ): Boolean {
        // Neither handler ever consumes the event, because both always return false.
        if (selectOnClick && selectOnLongClick) {
            handleClick(v, item, position)
        }
        return false
    }

    override fun g(
        v: View, position: Int,
        fastAdapter: b_2<Item>, item: Item
    ): Boolean {
        if (!selectOnClick && selectOnLongClick) {
            handleClick(v, item, position)
        }
        return false
    }

    override fun h() {
        // no op
    }

    override fun e(items: List<Item>, fromRestore: Boolean) {
        // no op
    }

    override fun a(position: Int, itemCount: Int) {
        // no op
    }

    override fun c(position: Int, itemCount: Int) {
        // no op
    }

    override fun i(position: Int, itemCount: Int, payload: Any?) {
        // no op
    }

    override fun j(newPosition: Int, itemCount: Int) {
        // no op
    }

    override fun f(constraint: CharSequence?) {
        // no op
    }

    /**
     * A straight forward utility function to deselect all selected items
     */
    fun deselectAll() {
        // Items are deselected without a position here, so no per-row notification fires. One w()
        // call follows the whole pass instead.
        fastAdapter.E0(object : oh.a_2<Item> {
            override fun a(lastParentAdapter: c_2<Item>, index: Int, item: Item, position: Int): Boolean {
                deselectItem(item)
                return false
            }
        }, false)
        fastAdapter.w()
    }

    /**
     * Deselects the given position
     *
     * @param position The global position
     */
    fun deselect(position: Int, iterator: MutableIterator<Int>? = null) {
        val item = fastAdapter.c0(position) ?: return
        deselectItem(item, position, iterator)
    }

    /**
     * The default position of -1 skips the row notification. The iterator lets a caller that walks
     * a position set drop the entry in place.
     */
    fun deselectItem(item: Item, position: Int = -1, iterator: MutableIterator<Int>? = null) {
        item.h(false)
        iterator?.remove()
        if (position >= 0) {
            fastAdapter.x(position)
        }
        selectionListener?.a(item, false)
    }

    fun deselectItems(items: Set<Item>) {
        fastAdapter.E0(
            object : oh.a_2<Item> {
                override fun a(lastParentAdapter: c_2<Item>, index: Int, item: Item, position: Int): Boolean {
                    // A real position is passed here, so each matching row is notified on its own.
                    if (items.contains(item)) deselectItem(item, position)
                    return false
                }
            },
            false
        )
    }

    /**
     * the selected items or an empty set
     */
    fun getSelectedItems(): MutableSet<Item> {
        val set = q.b_2<Item>()
        fastAdapter.E0(
            object : oh.a_2<Item> {
                override fun a(lastParentAdapter: c_2<Item>, index: Int, item: Item, position: Int): Boolean {
                    if (item.a()) set.add(item)
                    return false
                }
            },
            false
        )
        return set
    }

    /**
     * Positions where c0 returns null are skipped.
     */
    fun getSelections(): Set<Int> {
        val set = q.b_2<Int>()
        (0 until fastAdapter.r()).forEach { position ->
            val item = fastAdapter.c0(position)
            if (item?.a() == true)
                set.add(position)
        }
        return set
    }

    /**
     * Selects the given position
     *
     * @param position          The global position
     * @param fireEvent         true if the onClick listener should be called
     * @param considerSelectable true if the item should be checked if it is selectable
     */
    fun selectByPosition(
        position: Int,
        fireEvent: Boolean = false,
        considerSelectable: Boolean = false
    ) {
        // Nothing is selected unless both the item and its adapter are found.
        val res = fastAdapter.n0(position)
        val item = res.b()
        if (item != null) {
            val adapter = res.a()
            if (adapter != null) {
                selectItem(adapter, item, position, fireEvent, considerSelectable)
            }
        }
    }

    /**
     * Selects the given item
     *
     * @param item              the item to select
     * @param position          The global position
     * @param fireEvent         true if the onClick listener should be called
     * @param considerSelectable true if the item should be checked if it is selectable
     */
    fun selectItem(
        adapter: c_2<Item>,
        item: Item,
        position: Int,
        fireEvent: Boolean,
        considerSelectable: Boolean
    ) {

        if (considerSelectable && !item.n()) {
            return
        }

        item.h(true)
        fastAdapter.x(position)
        selectionListener?.a(item, true)

        // The pre-click listener is called with a null view.
        if (fireEvent) {
            val onPreClickListener = fastAdapter.e0()
            onPreClickListener?.invoke(null, adapter, item, position)
        }
    }

    companion object {
        /**
         * This runs when SelectExtension is first initialized, which registers its type provider
         * before any use.
         */
        init {
            kh.b_2.a.a(SelectExtensionTypeProvider())
        }
    }
}
