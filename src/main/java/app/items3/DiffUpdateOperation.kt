/*
 * Replaces one slice of an item adapter's list with a new list and tells the FastAdapter which
 * rows changed. execute finds the slice from a fixed index or an anchor item and returns early on
 * equal content. Otherwise it works out a DiffUtil result off the main thread, swaps the items in
 * place, then replays the diff through AdapterUpdateCallback, which shifts slice positions to
 * global ones. When a FastAdapter is present, a ResumeObserver registered just before that replay
 * keeps execute suspended until the first notification reaches it.
 */
package app.items3

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItemAdapter
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class DiffUpdateOperation<Item : DecoratedItem<*>>(
    items: List<Item>,
    private val anchor: Item?,
    private val startIndex: Int,
    private val count: Int
) : Operation<Item> {
    private val items: List<Item> = items

    override suspend fun execute(adapter: ItemAdapter<Item>) {
        val list = adapter.itemList.items
        val start = computeStart(adapter, anchor)

        val end = computeEnd(adapter, start, count)
        // A view over the list, not a copy: it follows later changes to the list, so the next line
        // snapshots it before anything is replaced.
        val sublist = list.subList(start, end)

        val oldItems = sublist.toList()
        // Equal content leaves the list, the diff and the views untouched.
        if (items == oldItems) {
            return
        }
        val fastAdapter = adapter.fastAdapter
        // The diff is worked out on the copies before the list changes, so the list never stands
        // changed while its views have not been told (a layout in between would read past its end).
        val diffResult = if (fastAdapter == null) null else withContext(Dispatchers.Default) {
            // Moves are not detected, so a reordered item is reported as a removal plus an
            // insertion.
            DiffUtil.calculateDiff(DiffCallback(items, oldItems), false)
        }
        // The old range is cut out and the new items put in at the same start, so items outside
        // the slice keep their places.
        list.subList(start, end).clear()
        list.addAll(start, items)
        // Without a FastAdapter the list is changed but nothing is notified.
        if (fastAdapter == null || diffResult == null) return
        suspendCancellableCoroutine<Unit> { cont ->

            //Hacky way to ensure the calls have been received and processed.
            val observer = ResumeObserver(fastAdapter, cont)
            // Registered before the updates are dispatched so that it sees the first of them.
            fastAdapter.registerAdapterDataObserver(observer)

            diffResult.dispatchUpdatesTo(AdapterUpdateCallback(adapter, fastAdapter, start))

            cont.invokeOnCancellation {
                fastAdapter.unregisterAdapterDataObserver(observer)
            }
        }
    }

    /**
     * A count of zero or less runs the slice to the end of the adapter; otherwise the end is
     * clamped to the item count. With 10 items, start 8 and count 5 the end is min(10, 13) = 10,
     * so two items are replaced.
     */
    private fun computeEnd(list: IItemAdapter<Item, Item>, start: Int, count: Int): Int {
        return when {
            count <= 0 -> list.adapterItemCount
            else -> minOf(list.adapterItemCount, start + count)
        }
    }

    /**
     * A non-negative startIndex is used as is. Otherwise the anchor's adapter position is used, with
     * -1 raised to 0. A null anchor or a null index gives 0.
     */
    private fun computeStart(list: IItemAdapter<Item, Item>, item: Item?): Int {
        var start = startIndex
        if (start < 0) {
            start = item
                ?.let { list.getAdapterPosition(it) }
                ?.let { maxOf(it, 0) } ?: 0
        }
        return start
    }


    /**
     * Matches items by id and treats a pair as unchanged only when isSameObject holds; for a
     * matched pair that changed, the new item builds the payload from the old one.
     */
    private class DiffCallback<Item : DecoratedItem<*>>(
        newList: List<Item>,
        oldList: List<Item>
    ) : DiffUtil.Callback() {
        private val newItems = newList
        private val oldItems = oldList
        override fun getNewListSize(): Int = newItems.size

        override fun getOldListSize(): Int = oldItems.size

        override fun areContentsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            return newItems[newPosition].isSameObject(oldItems[oldPosition])
        }

        override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
            return newItems[newPosition].hasSameId(oldItems[oldPosition])
        }

        override fun getChangePayload(oldPosition: Int, newPosition: Int): Any? {
            val new = newItems[newPosition]
            val old = oldItems[oldPosition]
            return new.getChangePayload(old)
        }
    }


    private class AdapterUpdateCallback<Item : DecoratedItem<*>>(
        private val itemList: IItemAdapter<Item, Item>,
        private val fastAdapter: FastAdapter<Item>,
        private val offset: Int
    ) : ListUpdateCallback {
        /**
         * DiffUtil positions count from the slice start, so adding the items of adapters ordered
         * before this one and the slice offset gives a FastAdapter position. With 5 earlier items
         * and offset 2, an insertion at 1 is notified at 8.
         */
        private fun getGlobalPosition() = fastAdapter.getPreItemCountByOrder(itemList.order) + offset
        override fun onInserted(position: Int, count: Int) {
            fastAdapter.notifyAdapterItemRangeInserted(getGlobalPosition() + position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            fastAdapter.notifyAdapterItemRangeRemoved(getGlobalPosition() + position, count)

        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            fastAdapter.notifyAdapterItemMoved(getGlobalPosition() + fromPosition, getGlobalPosition() + toPosition)
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            fastAdapter.notifyAdapterItemRangeChanged(getGlobalPosition() + position, count, payload)
        }
    }

    /**
     * Resumes on whichever callback comes first and unregisters at once, so later notifications
     * from the same dispatch do not resume it again.
     */
    class ResumeObserver(
        private val fastAdapter: FastAdapter<*>,
        private val continuation: CancellableContinuation<Unit>
    ) : RecyclerView.AdapterDataObserver() {
        /**
         * This unregisters as cancellation does, then resumes the suspended execute.
         */
        private fun resume() {
            fastAdapter.unregisterAdapterDataObserver(this)
            continuation.resumeWith(Result.success(Unit))
        }

        override fun onChanged() {
            resume()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            resume()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            resume()
        }

        override fun onItemRangeMoved(positionStart: Int, itemCount: Int, itemMoved: Int) {
            resume()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            resume()
        }
    }
}
