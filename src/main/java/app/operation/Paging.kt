/*
 * Loads a list page by page around the scroll position and feeds the results into a FastAdapter as
 * rows near either end are bound. Subclasses implement three fetch methods that send Operation
 * entries through a rendezvous channel. A worker coroutine applies each entry on the main thread,
 * one at a time, while a mutex keeps batch loads from overlapping. ItemList records the bound
 * positions and fires begin or end callbacks through two one-shot ThresholdTriggers, each callback
 * starting another batch. The batch's boolean result then re-arms or suspends the matching
 * trigger, and re-arming re-checks the recorded positions, so one load can chain straight into the
 * next.
 */
package app.operation

import app.items3.DecoratedItem
import app.items3.ItemAdapter
import app.items3.Operation
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IAdapterNotifier
import com.mikepenz.fastadapter.utils.DefaultItemList
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 分页加载基类
 */
abstract class Paging<Item : DecoratedItem<*>>(
    protected val pageSize: Int = 30,
    protected val prefetchDistance: Int = pageSize / 3,
) : CoroutineScope {
    /**
     * The callbacks run from ItemList.get, that is while a row is being bound, and each one only
     * launches a batch, so binding never waits for a load.
     */
    protected val itemList: ItemList<Item> = ItemList(prefetchDistance, {
            loadBegin()
        }, {
            loadEnd()
        })
    private val adapter: ItemAdapter<Item> = ItemAdapter(itemList)
    /**
     * Shared by operation, batchOperation and syncAction, so their adapter changes never
     * interleave; performParallelOperation does not take it.
     */
    private val mutex = Mutex()
    /**
     * Under a SupervisorJob a failed load does not cancel its siblings, and cancelChildren leaves
     * the job usable for later launches.
     */
    private val loadContext = Dispatchers.Default + SupervisorJob()
    /**
     * Kept apart from loadContext so that performParallelOperation can cancel the loads in
     * loadContext without cancelling itself.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override val coroutineContext: CoroutineContext
        get() = loadContext
    /**
     * The live backing list; the window functions read it only inside
     * withContext(Dispatchers.Main).
     */
    protected fun getItems(): List<Item> = itemList.items
    protected val logger: Timber.Tree
        get() = Timber.tag("Paging")
    private fun cancelScope() {
        coroutineContext.cancelChildren()
    }

    private fun FastAdapter<Item>.same(): Boolean {
        // Already attached if this adapter sits at order 0 of the given FastAdapter, or if it is
        // already bound to that FastAdapter.
        return adapter(0) == adapter || adapter.fastAdapter == this
    }

    /**
     * Describes the page to fetch: how many items and the item it starts from, which is null when
     * the list is empty or the position is out of range.
     */
    open class LoadWindow<Item : DecoratedItem<*>>(
        val pageSize: Int,
        val anchorItem: Item?
    )

    /**
     * Sends its changes through the channel and returns whether more data exists in that
     * direction; true re-arms the trigger, false suspends it.
     */
    protected abstract suspend fun fetchInitial(
        window: LoadWindow<Item>,
        channel: Channel<Operation<Item>>
    ): Boolean

    protected abstract suspend fun fetchBegin(
        window: LoadWindow<Item>,
        channel: Channel<Operation<Item>>
    ): Boolean

    protected abstract suspend fun fetchEnd(
        window: LoadWindow<Item>,
        channel: Channel<Operation<Item>>
    ): Boolean

    /**
     * Failures in a batch load are logged at debug level instead of reaching the default handler.
     * The held mutex is released by withLock.
     * Both triggers are armed again, so the next bind near an end asks for its page once more.
     */
    private fun ExceptionHandler(
    ) = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.d(exception)
            // Posted to the main thread because the triggers are otherwise only touched there.
            scope.launch(Dispatchers.Main) { itemList.rearmTriggers() }
        }
    }

    private fun loadBegin() = batchOperation {
        // The window is taken on the main thread so it sees the list as the adapter currently
        // shows it.
        val window = withContext(Dispatchers.Main) { headWindow(itemList.lastPosition, getItems()) }
        val hasMore = fetchBegin(window, it)
        // With a rendezvous channel the worker only takes this entry after it has applied every
        // earlier one, so the trigger re-check below sees the fetched items.
        it.send(Operation.empty())
        withContext(Dispatchers.Main) {
            if (hasMore) itemList.resumeTriggers(
                true,
                false
            ) else itemList.suspendTriggers(
                true,
                false
            )
        }
    }

    private fun loadEnd() = batchOperation {
        val window = withContext(Dispatchers.Main) { tailWindow(itemList.lastPosition, getItems()) }
        val hasMore = fetchEnd(window, it)
        it.send(Operation.empty())
        withContext(Dispatchers.Main) {
            if (hasMore) itemList.resumeTriggers(
                false,
                true
            ) else itemList.suspendTriggers(
                false,
                true
            )
        }
    }

    private fun loadInitial() = batchOperation {
        // On an empty list, or when lastPosition is past the end, the anchor is null.
        val window = withContext(Dispatchers.Main) { windowAt(itemList.lastPosition, getItems()) }
        val hasMore = fetchInitial(window, it)
        it.send(Operation.empty())
        withContext(Dispatchers.Main) {
            if (hasMore) itemList.resumeTriggers(
                true,
                true
            ) else itemList.suspendTriggers(
                true,
                true
            )
        }
    }

    /**
     * Unlike a batch, this computes one Operation under the mutex and holds the lock until the
     * main thread has applied it.
     */
    protected fun operation(block: suspend () -> Operation<Item>) = launch {
        mutex.withLock {
            val operation = block()
            postEntry(operation).join()
        }
    }

    protected fun performParallelOperation(block: suspend (Channel<Operation<Item>>) -> Boolean) =
        scope.launch {
            val channel = Channel<Operation<Item>>(Channel.RENDEZVOUS)
            val worker = launch {
                // Cancel running work and reset positions on the first entry
                var isFirst = true
                for (entry in channel) {
                    if (isFirst) {
                        // The first entry cancels the loads in loadContext and resets the
                        // positions; no entry at all leaves the current loads running.
                        cancelScope()
                        withContext(Dispatchers.Main) { itemList.resetPositions() }
                        isFirst = false
                    }
                    postEntry(entry).join()
                }
            }
            // Runs without the mutex; afterwards both triggers are re-armed or both suspended,
            // depending on the result.
            val hasMore = block(channel)
            channel.close()
            worker.join()
            withContext(Dispatchers.Main) {
                if (hasMore) {
                    itemList.resumeTriggers(true, true)
                } else itemList.suspendTriggers(true, true)
            }
        }

    protected fun batchOperation(block: suspend CoroutineScope.(Channel<Operation<Item>>) -> Unit) =
        launch(ExceptionHandler()) {
            mutex.withLock {
                val channel = Channel<Operation<Item>>(Channel.RENDEZVOUS)
                val worker = launch {
                    // The worker joins each main-thread post before receiving again, so entries
                    // reach the adapter in the order they were sent.
                    for (entry in channel) {
                        postEntry(entry).join()
                    }
                }
                block(channel)
                channel.close()
                worker.join()
            }
        }

    protected suspend fun sendAndWait(
        it: Channel<Operation<Item>>,
        items: Operation<Item>
    ) {
        it.send(items)
        // This second send completes only once the worker has finished applying items, so when the
        // call returns the adapter already shows them.
        it.send(Operation.empty())
    }

    /**
     * Kotlin's Mutex is not reentrant, so calling this from a block that already holds the lock
     * suspends for good.
     */
    protected suspend fun <R> syncAction(block: suspend () -> R): R {
        return mutex.withLock {
            block()
        }
    }

    /**
     * Launched in loadContext, so cancelling its children also drops posts that have not yet run.
     */
    private fun postEntry(entry: Operation<Item>) = launch(Dispatchers.Main) {
        entry.execute(adapter)
    }

    protected open fun headWindow(
        lastPosition: Int,
        currentItems: List<Item>
    ): LoadWindow<Item> {
        val anchorItem = currentItems.firstOrNull()
        return LoadWindow(
            pageSize,
            anchorItem
        )
    }

    protected open fun tailWindow(
        lastPosition: Int,
        currentItems: List<Item>
    ): LoadWindow<Item> {
        val anchorItem = currentItems.lastOrNull()
        return LoadWindow(
            pageSize,
            anchorItem
        )
    }

    protected open fun windowAt(
        lastPosition: Int,
        currentItems: List<Item>
    ): LoadWindow<Item> {
        // Uses the last bound row as the anchor, for example row 12 after a stop or a re-attach.
        val anchorItem = currentItems.getOrNull(lastPosition)
        return LoadWindow(
            pageSize,
            anchorItem
        )
    }

    open fun stop() {
        loadContext.cancelChildren()
        scope.coroutineContext.cancelChildren()
        // resetPositions blocks both triggers, so scrolling starts no loads until the initial
        // batch re-arms them.
        itemList.resetPositions()
        (loadInitial())
    }

    /**
     * Cancels running work in both contexts, keeping the jobs usable, and clears the items.
     */
    open fun reset() {
        loadContext.cancelChildren()
        scope.coroutineContext.cancelChildren()
        itemList.resetPositions()
        // Positions are reset before the items are cleared, so no trigger fires while the list is
        // empty.
        adapter.clear()
    }

    fun attach(fastAdapter: FastAdapter<Item>): Paging<Item> {
        if (fastAdapter.same()) return this
        fastAdapter.addAdapter(0, adapter)
        if (itemList.isEmpty) {
            // A held lock means a batch is already running, and that batch will fill the list, so
            // a second initial load is not started.
            if (!mutex.isLocked) {
                loadInitial()
            }
        }
        return this
    }

    /**
     * 管理items并触发到底部的回调
     */
    protected class ItemList<Item : DecoratedItem<*>>(
        private val prefetchDistance: Int,
        private val onBeginReached: () -> Unit,
        private val onEndReached: () -> Unit
    ) : DefaultItemList<Item>() {
        override val items = mutableListOf<Item>()
        /**
         * Fires at or above the top prefetch band; with prefetchDistance 10 this is any position
         * from 0 to 10.
         */
        private val beginTrigger = ThresholdTrigger(
            prefetchDistance = prefetchDistance,
            check = { pos, _, pre -> pos <= pre }
        )

        private val endTrigger = ThresholdTrigger(
            prefetchDistance = prefetchDistance,
            check = { pos, last, pre -> pos >= last - pre - 1 }
        )

        private var enabled = true
        /**
         * minPosition is the last position reached by an upward move and maxPosition the last one
         * reached by a downward move; resumeTriggers re-checks against them.
         */
        var minPosition = 0
        var maxPosition = 0
        var lastPosition = 0
        override fun size(): Int {
            return items.size
        }

        override fun getAdapterPosition(identifier: Long): Int {
            items.forEachIndexed { index, item ->
                if (item.identifier == identifier) return index
            }
            return -1
        }

        override fun clear(position: Int) {
            val oldSize = items.size
            items.clear()
            fastAdapter?.notifyAdapterItemRangeRemoved(
                position,
                oldSize
            )
        }

        override fun set(
            newItems: List<Item>,
            position: Int,
            changeStrategy: IAdapterNotifier?
        ) {
            val count = newItems.size
            val oldItemCount = items.size
            // Passing the backing list itself skips the copy, since clearing it first would empty
            // the source as well.
            newItems.also {
                if (it !== items) {
                    if (items.isNotEmpty()) items.clear()
                    items.addAll(it)
                }
            }
            fastAdapter?.let {
                val strategy = changeStrategy ?: IAdapterNotifier.DEFAULT
                strategy.notify(it, count, oldItemCount, position)
            }
        }

        override fun set(position: Int, item: Item, preItemCount: Int) {
            items[position - preItemCount] = item
            fastAdapter?.notifyAdapterItemChanged(position)
        }

        override fun addAll(position: Int, items: List<Item>, preItemCount: Int) {
            val index = position - preItemCount
            if (this.items.isNotEmpty()) {
                // Items inserted at or before a tracked position shift it. Inserting 30 items at
                // index 0 while lastPosition is 5 moves it to 35, so a prepend does not look like
                // a jump to the top.
                if (index <= minPosition) minPosition += items.size
                if (index <= maxPosition) maxPosition += items.size
                if (index <= lastPosition) lastPosition += items.size
            }
            this.items.addAll(index, items)
            fastAdapter?.notifyAdapterItemRangeInserted(position, items.size)
        }

        override fun addAll(items: List<Item>, preItemCount: Int) {
            val oldSize = this.items.size
            this.items.addAll(items)
            fastAdapter?.notifyAdapterItemRangeInserted(preItemCount + oldSize, items.size)
        }

        override fun move(position: Int, toPosition: Int, preItemCount: Int) {
            val item = items.removeAt(position - preItemCount)
            // The target index applies to the shortened list. Moving from 2 to 5 removes index 2
            // and inserts at 5, so the item ends at index 5.
            items.add(toPosition - preItemCount, item)
            fastAdapter?.notifyAdapterItemMoved(position, toPosition)
        }

        override fun remove(position: Int, preItemCount: Int) {
            items.removeAt(position - preItemCount)
            fastAdapter?.notifyAdapterItemRemoved(position)
        }

        /**
         * Removes itemCount items from the global position on, e.g. position 12, count 3 and
         * preItemCount 2 remove indexes 10 to 12.
         */
        override fun removeRange(position: Int, itemCount: Int, preItemCount: Int) {
            items.subList(position - preItemCount, position - preItemCount + itemCount).clear()
            fastAdapter?.notifyAdapterItemRangeRemoved(position, itemCount)
        }

        /**
         * Swaps in a new list without a diff; with notify the whole adapter is redrawn.
         */
        override fun setNewList(items: List<Item>, notify: Boolean) {
            this.items.clear()
            this.items.addAll(items)
            if (notify) fastAdapter?.notifyAdapterDataSetChanged()
        }

        override val isEmpty: Boolean
            get() = items.isEmpty()

        /**
         * A false flag clears suspension on that side but keeps its enabled state. A begin-only
         * call therefore lifts an earlier end suspension without re-arming the end trigger.
         */
        fun suspendTriggers(lastTop: Boolean = false, lastBottom: Boolean = false) {
            beginTrigger.setSuspended(lastTop)
            endTrigger.setSuspended(lastBottom)
        }

        /** Arms both triggers without a re-check; a suspended end stays quiet. */
        fun rearmTriggers() {
            beginTrigger.enabled = false
            endTrigger.enabled = false
        }

        /**
         * Moving from 5 to 3 and then to 4 gives minPosition 3, maxPosition 4 and lastPosition 4.
         */
        override fun get(position: Int): Item {
            if (lastPosition != position) {
                // Update min and max position
                if (position < lastPosition) {
                    minPosition = position
                } else {
                    maxPosition = position
                }
                lastPosition = position
            }
            // Check if we reached to top and call method for the previous page
            // 检查是否到达顶部
            if (beginTrigger.shouldTrigger(
                    position,
                    size()
                )
            ) {
                onBeginReached.invoke()
            }

            // Both triggers are checked on every bind, so on a short list one bind can start both
            // loads.
            if (endTrigger.shouldTrigger(
                    position,
                    size()
                )
            ) {
                onEndReached.invoke()
            }
            return items[position]
        }

        fun resetPositions() {
            minPosition = 0
            maxPosition = 0
            lastPosition = 0
            beginTrigger.reset()
            endTrigger.reset()
        }

        /**
         * Sides passed false are left unchanged, which differs from suspendTriggers.
         */
        fun resumeTriggers(lastTop: Boolean = false, lastBottom: Boolean = false) {
            if (lastTop) {
                beginTrigger.enabled = false
                // Check if we reached the top and call the method for the previous page again if end is not reached
                // 重新检查是否到达顶部,针对上一次加载未完成的情况
                if (beginTrigger.shouldTrigger(
                        minPosition,
                        size()
                    )
                ) {
                    onBeginReached.invoke()
                }
            }
            if (lastBottom) {
                endTrigger.enabled = false
                // Checking maxPosition rather than the current bind lets a page that landed while
                // the user stayed near the bottom request the next page at once.
                if (endTrigger.shouldTrigger(
                        maxPosition,
                        size()
                    )
                ) {
                    onEndReached.invoke()
                }
            }
        }

        /**
         * 封装“分页触底/触顶”逻辑
         */
        private class ThresholdTrigger(
            private val prefetchDistance: Int,
            private val check: (position: Int, itemCount: Int, prefetch: Int) -> Boolean
        ) {
            private var suspended = false
            /**
             * True blocks firing. It starts true, so nothing fires until resumeTriggers or
             * rearmTriggers sets it false.
             */
            var enabled = true
                set(value) {
                    field = value
                }

            fun shouldTrigger(position: Int, itemCount: Int): Boolean {
                // The trigger fires at most once per arming: a fire sets enabled, and later binds
                // in the band stay quiet until it is re-armed.
                val should = !enabled && !suspended
                        && check(position, itemCount, prefetchDistance)
                if (should) enabled = true
                return should
            }

            fun reset() {
                setSuspended(false)
                enabled = true
            }

            fun setSuspended(suspended: Boolean) {
                this.suspended = suspended
                // A suspended trigger is also blocked, so lifting the suspension alone does not
                // let it fire again.
                if (suspended) enabled = true
            }
        }
    }
}
