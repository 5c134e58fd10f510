package app.operation

import app.items3.DecoratedItem
import adapter.a_2
import adapter.b_2
import adapter.e_2
import adapter.i_2
import adapter.l_2
import adapter.m_2
import java.lang.ref.WeakReference
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.adapter2.c_2
import timber.log.Timber

/**
 * 分页加载基类
 */
abstract class Paging<Item : DecoratedItem<*>>(
    protected val pageSize: Int = 30,
    protected val prefetchDistance: Int = pageSize / 3,
) : CoroutineScope {
    /**
     * The list's begin/end callbacks start loadBegin/loadEnd. They only launch a coroutine, so
     * get() returns without waiting for the page.
     */
    private val adapter = ItemAdapter(
        ItemList(prefetchDistance, {
            loadBegin()
        }, {
            loadEnd()
        })
    )
    private val mutex = Mutex()
    /**
     * SupervisorJob keeps one failed load from cancelling the scope and later loads. Loads run
     * here, and parallel operations run in the separate scope below, so cancelling one context's
     * children leaves the other running.
     */
    private val loadContext = Dispatchers.Default + SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override val coroutineContext: CoroutineContext
        get() = loadContext
    protected val itemList get() = adapter.itemList
    protected fun getItems() = itemList.i()
    protected val logger: Timber.Tree
        get() = Timber.tag("Paging")
    /**
     * Cancels the children of loadContext only (batch loads, single operations and their
     * Main-thread posts). A running performParallelOperation lives in scope and survives its own
     * call to this.
     */
    private fun cancelScope() {
        coroutineContext.cancelChildren()
    }

    /**
     * Checks whether this paging's adapter is already the one in slot 0 of fastAdapter, or is
     * already bound to it.
     */
    private fun b_2<Item>.same(): Boolean {
        return Q(0) == adapter || adapter.m() == this
    }

    open class LoadWindow<Item : DecoratedItem<*>>(
        val pageSize: Int,
        val anchorItem: Item?
    )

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
     */
    private fun ExceptionHandler(
    ) = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            logger.d(exception)
        }
    }

    private fun loadBegin() = batchOperation {
        val window = headWindow(itemList.lastPosition, getItems())
        val hasMore = fetchBegin(window, it)
        // The channel is rendezvous and the worker joins each post before receiving again. So this
        // send returns only after every earlier operation has been applied on Main, and the
        // trigger re-check below sees the new size.
        it.send(Operation.empty())
        if (hasMore) itemList.resumeTriggers(
            true,
            false
        ) else itemList.suspendTriggers(
            true,
            false
        )
    }

    private fun loadEnd() = batchOperation {
        val window = tailWindow(itemList.lastPosition, getItems())
        val hasMore = fetchEnd(window, it)
        it.send(Operation.empty())
        if (hasMore) itemList.resumeTriggers(
            false,
            true
        ) else itemList.suspendTriggers(
            false,
            true
        )
    }

    private fun loadInitial() = batchOperation {
        val window = windowAt(itemList.lastPosition, getItems())
        val hasMore = fetchInitial(window, it)
        it.send(Operation.empty())
        if (hasMore) itemList.resumeTriggers(
            true,
            true
        ) else itemList.suspendTriggers(
            true,
            true
        )
    }

    /**
     * Holds the same mutex as the loads, so it never interleaves with a page load. It returns once
     * the operation has been applied.
     */
    protected fun operation(block: suspend () -> Operation<Item>) = launch {
        mutex.withLock {
            val operation = block()
            postEntry(operation).join()
        }
    }

    /**
     * Runs outside the mutex. The first entry it produces cancels any running loads and resets the
     * scroll positions. Triggers are re-armed or suspended for both ends only after the worker has
     * drained the channel.
     */
    protected fun performParallelOperation(block: suspend (Channel<Operation<Item>>) -> Boolean) =
        scope.launch {
            val channel = Channel<Operation<Item>>(Channel.RENDEZVOUS)
            val worker = launch {
                // Cancel running work and reset positions on the first entry
                var isFirst = true
                for (entry in channel) {
                    if (isFirst) {
                        cancelScope()
                        itemList.resetPositions()
                        isFirst = false
                    }
                    postEntry(entry).join()
                }
            }
            val hasMore = block(channel)
            channel.close()
            worker.join()
            if (hasMore) {
                itemList.resumeTriggers(true, true)
            } else itemList.suspendTriggers(true, true)
        }

    /**
     * One load at a time: the mutex is held until every entry sent by block has been posted and
     * applied, in send order.
     */
    protected fun batchOperation(block: suspend CoroutineScope.(Channel<Operation<Item>>) -> Unit) =
        launch(ExceptionHandler()) {
            mutex.withLock {
                val channel = Channel<Operation<Item>>(Channel.RENDEZVOUS)
                val worker = launch {
                    for (entry in channel) {
                        postEntry(entry).join()
                    }
                }
                block(channel)
                channel.close()
                worker.join()
            }
        }

    /**
     * The trailing empty send returns only after items has been applied (see loadBegin).
     */
    protected suspend fun sendAndWait(
        it: Channel<Operation<Item>>,
        items: Operation<Item>
    ) {
        it.send(items)
        it.send(Operation.empty())
    }

    protected suspend fun <R> syncAction(block: suspend () -> R): R {
        return mutex.withLock {
            block()
        }
    }

    /**
     * Adapter and list mutations always run on the Main dispatcher.
     */
    private fun postEntry(entry: Operation<Item>) = launch(Dispatchers.Main) {
        entry.apply(adapter, this@Paging)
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
        // Null anchor when lastPosition is outside the list, for example when the list is empty.
        val anchorItem = currentItems.getOrNull(lastPosition)
        return LoadWindow(
            pageSize,
            anchorItem
        )
    }

    /**
     * Cancels running work in both contexts but keeps the items, then reloads around lastPosition.
     * resetPositions sets lastPosition to 0 first, so the reload anchors at index 0.
     */
    open fun stop() {
        loadContext.cancelChildren()
        scope.coroutineContext.cancelChildren()
        itemList.resetPositions()
        (loadInitial())
    }

    /**
     * Cancels the jobs themselves rather than only their children, and clears the items.
     */
    open fun reset() {
        loadContext.cancel()
        scope.coroutineContext.cancel()
        itemList.resetPositions()
        adapter.clear()
    }

    fun attach(fastAdapter: b_2<Item>): Paging<Item> {
        if (fastAdapter.same()) return this
        fastAdapter.R(0, adapter)
        if (adapter.isEmpty()) {
            // A locked mutex means a load is already running, so no second initial load is
            // started.
            if (!mutex.isLocked) {
                loadInitial()
            }
        }
        return this
    }

    protected class ItemAdapter<Item : DecoratedItem<*>>(
        val itemList: ItemList<Item>
    ) : a_2<Item>(), l_2<Item, Item> {
        private var fastAdapterRef: WeakReference<b_2<Item>>? = null
        /**
         * -1 until c() assigns the order.
         */
        private var order2: Int = -1
        private val itemAdapter: i_2<Item> = c_2<Item>()

        override fun a(identifier: Long): Int {
            return itemList.a(identifier)
        }

        override fun c(order: Int) {
            order2 = order
        }

        override fun f(): Int {
            return itemList.size()
        }

        override fun m(): b_2<Item>? {
            return fastAdapterRef?.get()
        }

        override fun getOrder(): Int {
            return order2
        }

        /**
         * A null adapter is ignored here and in bindAdapter, so the previous weak reference is
         * kept.
         */
        override fun g(adapter: b_2<Item>?) {
            itemList.bindAdapter(adapter)
            if (adapter == null) return
            fastAdapterRef = WeakReference(adapter)
        }

        override fun h(): List<Item> {
            return itemList.i()
        }

        override fun i(from: Int, to: Int): l_2<Item, Item> {
            itemList.b(
                from, to, m()?.l0(from) ?: 0
            )
            return this
        }

        override fun k(
            position: Int,
            items: List<Item>
        ): ItemAdapter<Item> {
            return insertItemsAt(position, items)
        }

        override fun e(items: List<Item>): ItemAdapter<Item> {
            return appendItems(items)
        }

        /**
         * Callers pass global positions. The local index is position minus preItemCount; for
         * example position 12 with preItemCount 2 inserts at index 10.
         */
        fun insertItemsAt(
            position: Int,
            items: List<Item>
        ): ItemAdapter<Item> {
            if (items.isNotEmpty()) {
                itemAdapter.c(items)
                itemList.g(
                    position,
                    items,
                    m()?.m0(getOrder()) ?: 0
                )
            }
            return this
        }

        fun appendItems(items: List<Item>): ItemAdapter<Item> {
            if (items.isNotEmpty()) {
                itemAdapter.c(items)
                itemList.h(
                    items, m()?.m0(getOrder()) ?: 0
                )
            }
            return this
        }

        override fun clear(): ItemAdapter<Item> {
            itemList.f(
                m()?.m0(getOrder()) ?: 0
            )
            m()?.W()
            return this
        }

        override fun j(position: Int): Item {
            return itemList[position]
        }

        override fun d(item: Item): Int {
            return a(item.g())
        }

        fun getItemAdapter(): i_2<Item> {
            return itemAdapter
        }

        fun isEmpty(): Boolean {
            return itemList.isEmpty()
        }

        override fun remove(position: Int): ItemAdapter<Item> {
            itemList.c(
                position,
                m()?.l0(position) ?: 0
            )
            return this
        }

        override fun set(position: Int, item: Item): ItemAdapter<Item> {
            return replaceItem(position, item)
        }

        fun replaceItem(
            position: Int,
            item: Item
        ): ItemAdapter<Item> {
            itemAdapter.b(item)
            itemList.d(
                position,
                item,
                m()?.l0(position) ?: 0
            )

            return this
        }
    }

    /**
     * 管理items并触发到底部的回调
     */
    protected class ItemList<Item : DecoratedItem<*>>(
        private val prefetchDistance: Int,
        private val onBeginReached: () -> Unit,
        private val onEndReached: () -> Unit
    ) : m_2<Item> {
        /**
         * Weak reference, so a collected adapter stops receiving notifications without being kept
         * alive by the list.
         */
        private var adapterRef: WeakReference<b_2<Item>>? = null
        private val items = mutableListOf<Item>()
        /**
         * Fires near the top: with prefetchDistance 10, at positions 0 to 10.
         */
        private val beginTrigger = ThresholdTrigger(
            prefetchDistance = prefetchDistance,
            check = { pos, _, pre -> pos <= pre }
        )

        /**
         * Fires near the bottom: with 30 items and prefetchDistance 10, at position 19 or later
         * (30 - 10 - 1).
         */
        private val endTrigger = ThresholdTrigger(
            prefetchDistance = prefetchDistance,
            check = { pos, last, pre -> pos >= last - pre - 1 }
        )

        private var enabled = true
        var minPosition = 0
        var maxPosition = 0
        var lastPosition = 0
        fun fastAdapter() = adapterRef?.get()
        fun bindAdapter(fastAdapter: b_2<Item>?) {
            if (fastAdapter == null) return
            adapterRef = WeakReference(fastAdapter)
        }

        override fun i(): List<Item> {
            return items
        }

        override fun size(): Int {
            return items.size
        }

        /**
         * Linear scan that returns the first match, or -1 when no item has that id.
         */
        override fun a(id: Long): Int {
            items.forEachIndexed { index, item ->
                if (item.g() == id) return index
            }
            return -1
        }

        override fun f(position: Int) {
            val oldSize = items.size
            items.clear()
            fastAdapter()?.A0(
                position,
                oldSize
            )
        }

        override fun e(
            newItems: List<Item>,
            position: Int,
            changeStrategy: e_2?
        ) {
            val count = newItems.size
            val oldItemCount = items.size
            newItems.also {
                // newItems may be this same list. Clearing it first would empty both, so the copy
                // is skipped. count and oldItemCount are read beforehand.
                if (it !== items) {
                    if (items.isNotEmpty()) items.clear()
                    items.addAll(it)
                }
            }
            fastAdapter()?.let {
                val strategy = changeStrategy ?: e_2.b
                strategy.a(it, count, oldItemCount, position)
            }
        }

        override fun d(position: Int, item: Item, preItemCount: Int) {
            items[position - preItemCount] = item
            fastAdapter()?.v0(position)
        }

        override fun g(position: Int, items: List<Item>, preItemCount: Int) {
            this.items.addAll(position - preItemCount, items)
            fastAdapter()?.z0(position, items.size)
        }

        /**
         * Notifies at preItemCount + oldSize; for example 2 + 30 inserts 30 items starting at 32.
         */
        override fun h(items: List<Item>, preItemCount: Int) {
            val oldSize = this.items.size
            this.items.addAll(items)
            fastAdapter()?.z0(preItemCount + oldSize, items.size)
        }

        override fun b(position: Int, toPosition: Int, preItemCount: Int) {
            val item = items.removeAt(position - preItemCount)
            items.add(toPosition - preItemCount, item)
            fastAdapter()?.w0(position, toPosition)
        }

        override fun c(position: Int, preItemCount: Int) {
            items.removeAt(position - preItemCount)
            fastAdapter()?.B0(position)
        }

        fun isEmpty() = items.isEmpty()

        fun suspendTriggers(lastTop: Boolean = false, lastBottom: Boolean = false) {
            beginTrigger.setSuspended(lastTop)
            endTrigger.setSuspended(lastBottom)
        }

        /**
         * Moving up records minPosition and moving down records maxPosition. resumeTriggers
         * re-checks these after a page has loaded.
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
         * Re-arms the trigger and re-checks at the furthest position reached during the load. If
         * the user is still within range, the next page loads without waiting for another bind.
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
             * Inverted flag: true means disarmed. It fires only while false, then sets itself
             * true, so one load is requested until resumeTriggers re-arms it.
             */
            var enabled = true
                set(value) {
                    field = value
                }

            fun shouldTrigger(position: Int, itemCount: Int): Boolean {
                val should = !enabled && !suspended
                        && check(position, itemCount, prefetchDistance)
                if (should) enabled = true
                return should
            }

            /**
             * Leaves the trigger disarmed; nothing fires until resumeTriggers.
             */
            fun reset() {
                setSuspended(false)
                enabled = true
            }

            /**
             * Suspending also disarms, so no end with no more pages fires again until
             * resumeTriggers.
             */
            fun setSuspended(suspended: Boolean) {
                this.suspended = suspended
                if (suspended) enabled = true
            }
        }
    }
}
