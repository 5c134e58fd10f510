package app.items3

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.e_2
import androidx.recyclerview.widget.n_2
import adapter.b_2
import adapter.l_2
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

    /**
     * Replaces the window of the backing list from start to end with items, then suspends until
     * ResumeObserver sees the first notification. If the window already equals items, nothing
     * changes and nothing is dispatched.
     */
    override suspend fun apply(adapter: ItemAdapter<Item>) {
        val list = adapter.h()
        val start = computeStart(adapter, anchor)

        val end = computeEnd(adapter, start, count)
        // start must not exceed the list size or subList throws; computeStart never clamps it from
        // above.
        val sublist = list.subList(start, end)

        // The copy is needed because clearing the sublist view below would empty it too, and the
        // diff compares against this copy.
        val oldItems = sublist.toList()
        if (items == oldItems) {
            return
        }
        // Clearing the view removes the range from list itself, so addAll at start puts the new
        // items in the same place. With size 10, start 2 and count 3, entries 2 to 4 are replaced.
        sublist.clear()
        list.addAll(start, items)

        // Without an adapter the list is still changed, but nothing is dispatched and the call
        // returns at once.
        val fastAdapter = adapter.adapter ?: return
        val diffResult = withContext(Dispatchers.Default) {
            androidx.recyclerview.widget.e_2.b(DiffCallback(items, oldItems), false)
        }
        suspendCancellableCoroutine<Unit> { cont ->

            //Hacky way to ensure the calls have been received and processed.
            val observer = ResumeObserver(fastAdapter, cont)
            fastAdapter.M(observer)

            diffResult.b(AdapterUpdateCallback(adapter, fastAdapter, start))

            cont.invokeOnCancellation {
                fastAdapter.O(observer)
            }
        }
    }

    /**
     * A count of zero or less means up to the end of the list. Otherwise the end is capped at the
     * size: size 10, start 8, count 5 gives 10.
     */
    private fun computeEnd(list: l_2<Item, Item>, start: Int, count: Int): Int {
        return when {
            count <= 0 -> list.h().size
            else -> minOf(list.h().size, start + count)
        }
    }

    /**
     * A non-negative startIndex is used as is. Otherwise the anchor's index from d is used, with
     * -1 raised to 0. A null anchor or a null index gives 0.
     */
    private fun computeStart(list: l_2<Item, Item>, item: Item?): Int {
        var start = startIndex
        if (start < 0) {
            start = item
                ?.let { list.d(it) }
                ?.let { maxOf(it, 0) } ?: 0
        }
        return start
    }


    private class DiffCallback<Item : DecoratedItem<*>>(
        newList: List<Item>,
        oldList: List<Item>
    ) : e_2.b_2() {
        private val newItems = newList
        private val oldItems = oldList
        override fun d(): Int = newItems.size

        override fun e(): Int = oldItems.size

        /**
         * New items are read by newPosition and old ones by oldPosition; swapping the indices
         * would compare the wrong entries.
         */
        override fun a(oldPosition: Int, newPosition: Int): Boolean {
            return newItems[newPosition].isSameObject(oldItems[oldPosition])
        }

        override fun b(oldPosition: Int, newPosition: Int): Boolean {
            return newItems[newPosition].hasSameId(oldItems[oldPosition])
        }

        override fun c(oldPosition: Int, newPosition: Int): Any? {
            val new = newItems[newPosition]
            val old = oldItems[oldPosition]
            return new.getChangePayload(old)
        }
    }


    private class AdapterUpdateCallback<Item : DecoratedItem<*>>(
        private val itemList: l_2<Item, Item>,
        private val fastAdapter: b_2<Item>,
        private val offset: Int
    ) : n_2 {
        /**
         * Adding offset maps positions inside the replaced window to adapter-wide positions. It is
         * recomputed on every call.
         */
        private fun getGlobalPosition() = fastAdapter.m0(itemList.order) + offset
        override fun a(position: Int, count: Int) {
            fastAdapter.w0(getGlobalPosition() + position, count)
        }

        override fun b(position: Int, count: Int) {
            fastAdapter.z0(getGlobalPosition() + position, count)

        }

        override fun c(fromPosition: Int, toPosition: Int) {
            fastAdapter.A0(getGlobalPosition() + fromPosition, toPosition)
        }

        override fun d(position: Int, count: Int, payload: Any?) {
            fastAdapter.x0(getGlobalPosition() + position, count, payload)
        }
    }

    class ResumeObserver(
        private val fastAdapter: b_2<*>,
        private val continuation: CancellableContinuation<Unit>
    ) : RecyclerView.j_2() {
        /**
         * This makes the same O call that cancellation makes, then resumes the suspended apply.
         */
        private fun resume() {
            fastAdapter.O(this)
            continuation.resumeWith(Result.success(Unit))
        }

        override fun a() {
            resume()
        }

        override fun b(positionStart: Int, itemCount: Int) {
            resume()
        }

        override fun d(positionStart: Int, itemCount: Int) {
            resume()
        }

        override fun e(positionStart: Int, itemCount: Int, itemMoved: Int) {
            resume()
        }

        override fun f(positionStart: Int, itemCount: Int) {
            resume()
        }
    }
}
