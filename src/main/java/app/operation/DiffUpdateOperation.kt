/*
 * Replaces a window of the list with new items and tells the attached adapter what changed. The
 * window starts at the anchor's index and spans count items. DiffUtil compares the window with the
 * new items on Dispatchers.Default, and then the backing list is spliced. AdapterUpdateCallback
 * turns the updates into adapter-wide positions. The operation suspends until the adapter reports
 * its first change, then waits 100 ms more.
 */
package app.operation

import adapter.ItemAdapter
import adapter.MutableItemList
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DiffUpdateOperation<Item : DecoratedItem<*>>(
    private val items: List<Item>,
    private val anchor: Item?,
    private val count: Int
) : Operation<Item> {

    override suspend fun apply(list: MutableItemList<Item, Item>, paging: Paging<Item>) {
        // Changes go straight to the list's backing items, so the subList below is a live view
        // into them.
        val oldItems = list.items as MutableList<Item>
        val start = computeStart(list, anchor)
        val oldItemsView = oldItems.subList(start, computeEnd(list, start, count))

        // If the window already equals the new items element by element, no diff runs and nothing
        // is notified.
        if (items == oldItemsView) {
            return
        }

        // The diff works on a copy of the old window because the live view is emptied right after
        // this.
        val diffResult = withContext(Dispatchers.Default) {
            DiffUtil.calculateDiff(
                DiffCallback(items, oldItemsView.toList()),
                false
            )
        }

        // Clearing the sublist removes the old window from the backing list, and the new items are
        // then inserted at the same start index.
        oldItemsView.clear()
        oldItems.addAll(start, items)

        // With no attached adapter, the list is still updated, but nothing is notified or awaited.
        list.adapter?.let { fastAdapter ->
            // Suspends until the adapter reports the first of the dispatched updates
            suspendCancellableCoroutine<Unit> { continuation ->
                val adapterDataObserver = object : RecyclerView.AdapterDataObserver() {

                    override fun onChanged() {
                        fastAdapter.unregisterAdapterDataObserver(this)
                        continuation.resume(Unit)
                    }

                    override fun onItemRangeChanged(
                        positionStart: Int,
                        itemCount: Int
                    ) = onChanged()

                    override fun onItemRangeInserted(
                        positionStart: Int,
                        itemCount: Int
                    ) = onChanged()

                    override fun onItemRangeMoved(
                        fromPosition: Int,
                        toPosition: Int,
                        itemCount: Int
                    ) = onChanged()

                    override fun onItemRangeRemoved(
                        positionStart: Int,
                        itemCount: Int
                    ) = onChanged()

                }

                // The observer is registered before dispatch so the first notification is not
                // missed. On that first callback it unregisters itself and resumes.
                fastAdapter.registerAdapterDataObserver(adapterDataObserver)
                diffResult.dispatchUpdatesTo(AdapterUpdateCallback(list, fastAdapter))
                // If the caller is cancelled while waiting, the observer is removed so it cannot
                // fire later.
                continuation.invokeOnCancellation {
                    fastAdapter.unregisterAdapterDataObserver(adapterDataObserver)
                }
            }
            delay(100)
        }
    }

    /**
     * A null anchor, or one not in the list (indexOf gives -1), makes the window start at 0.
     */
    private fun computeStart(list: MutableItemList<Item, Item>, anchor: Item?): Int {
        anchor ?: return 0
        return max(list.indexOf(anchor), 0)
    }

    /**
     * A count of zero or less reaches the end of the list. Otherwise the end is clamped: for size
     * 10, start 8 and count 5, it is min(10, 13) = 10.
     */
    private fun computeEnd(list: MutableItemList<Item, Item>, start: Int, count: Int): Int {
        return if (count <= 0) {
            list.items.size
        } else {
            min(list.items.size, start + count)
        }
    }

    /**
     * Feeds DiffUtil: item identity uses isSameObject, content equality uses hasSameId, and
     * per-item payloads come from the new item.
     */
    private class DiffCallback<Item : DecoratedItem<*>>(
        private val newItems: List<Item>,
        private val oldItems: List<Item>
    ) : DiffUtil.Callback() {
        override fun areItemsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int
        ): Boolean = newItems[newItemPosition]
            .isSameObject(oldItems[oldItemPosition])

        override fun areContentsTheSame(
            oldItemPosition: Int,
            newItemPosition: Int
        ): Boolean = newItems[newItemPosition]
            .hasSameId(oldItems[oldItemPosition])

        override fun getNewListSize(): Int = newItems.size

        override fun getOldListSize(): Int = oldItems.size

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return newItems[newItemPosition]
                .getChangePayload(oldItems.getOrNull(oldItemPosition))
        }

    }

    private class AdapterUpdateCallback<Item : DecoratedItem<*>>(
        private val adapter: MutableItemList<Item, Item>,
        private val fastAdapter: ItemAdapter<Item>
    ) : ListUpdateCallback {

        /**
         * Local diff positions are shifted by this list's global start in the adapter, which is
         * recomputed on each callback. For example, an offset of 5 and a local insert at 2 notify
         * position 7.
         */
        private fun getOffset(): Int = fastAdapter.getGlobalPosition(adapter.order)

        override fun onInserted(position: Int, count: Int) {
            fastAdapter.notifyAdapterItemRangeInserted(getOffset() + position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            fastAdapter.notifyAdapterItemRangeRemoved(getOffset() + position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            fastAdapter.notifyAdapterItemMoved(getOffset() + fromPosition, toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            fastAdapter.notifyAdapterItemRangeChanged(getOffset() + position, count)
        }

    }

}
