/*
 * Feeds paged items into a sub-adapter that it inserts into a FastAdapter. Subclasses change the
 * list through operation or loadOperation. Each call launches a coroutine in listScope, passing
 * the shared mutex to launchLocked. The block emits Operation values into a flow, and each value
 * is executed against the item adapter on the main thread. Two boundary triggers get scroll
 * positions when scrolling is idle and call loadNext or loadPrevious. loadOperation locks these
 * triggers while it runs and afterwards re-enables or disables them. A tagged operation cancels
 * the job last registered under the same tag.
 */
package app.items3

import androidx.recyclerview.widget.RecyclerView
import app.coroutines.JobRegistry
import com.mikepenz.fastadapter.FastAdapter
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import org.koin.core.component.KoinComponent
import timber.log.Timber

abstract class ListDataSource<Item : DecoratedItem<*>>(
    protected val threshold: Int = 30,
    protected val pageSize: Int = threshold / 3,
    job: Job? = null
) : KoinComponent {

    private val pagedList = ItemAdapter<Item>()
    protected val mutex = Mutex()
    /**
     * Root job for all work, a child of the optional outer job. reset cancels it, which also
     * cancels loadScope and everything launched in listScope.
     */
    private val scope = SupervisorJob(job)
    /**
     * Parent job of every operation. stop cancels only its children, so scope itself stays active.
     */
    protected val loadScope = SupervisorJob(scope)
    private val jobsByTag = JobRegistry()
    protected val listScope =
        CoroutineScope(Dispatchers.Default + scope + jobsByTag)

    protected open val backwardController: LockStateController by lazy {
        // The condition holds when the items past the lock boundary are no more than addedCount.
        // For example, totalItems 90, lockBoundary 82 and addedCount 10 give 8 <= 10, which is
        // true.
        BoundaryTrigger(pageSize, {
            loadPrevious()
        }) { addedCount, visibleItems, lockBoundary, totalItems ->
            (totalItems - lockBoundary) <= addedCount
        }
    }

    protected open val forwardController: LockStateController by lazy {
        // The condition holds when visibleItems is at most addedCount. For example, 6 visible
        // items against 10 added is true.
        BoundaryTrigger(pageSize, this::loadNext) { addedCount, visibleItems, lockBoundary, totalItems ->
            visibleItems <= addedCount
        }
    }

    /**
     * Runs block as a normal operation and hands back its value. If the job ends with a cause,
     * such as cancellation or failure, the deferred is cancelled, so await throws instead of
     * suspending forever.
     */
    protected suspend inline fun <T> resultingOperation(
            context: CoroutineContext = EmptyCoroutineContext,
            noinline block: suspend (ItemScope<Item>) -> T
    ): T {
        val deferred = CompletableDeferred<T>()
        operation(context) {
            deferred.complete(block(this))
        }.invokeOnCompletion { cause ->
            if (cause != null) deferred.cancel()
        }
        return deferred.await()
    }

    interface EditableScope<Item : DecoratedItem<*>> : ItemScope<Item> {
        fun setPredicate(predicate: (old: List<Item>, new: List<Item>) -> Boolean)
    }

    protected fun createTagContext(tag: String): CoroutineContext.Element = TagContext(tag)

    fun attach(
        recycler: RecyclerView,
        fastAdapter: FastAdapter<Item>,
        attachPosition: Int = 0,
        scrollPositionListener: ScrollPositionListener? = null
    ) {
        // The sub-adapter is added only if it is not already at that position or owned by this
        // FastAdapter. This keeps repeated attach calls from inserting it or the scroll listener
        // twice.
        if (fastAdapter.adapter(attachPosition) != pagedList && pagedList.fastAdapter != fastAdapter) {
            fastAdapter.addAdapter(attachPosition, pagedList)
            // The first load starts only when the list is empty and no operation currently holds
            // the mutex.
            if (pagedList.adapterItemCount == 0 && !mutex.isLocked) {
                loadItems()
            }
            onAttached()
            (scrollPositionListener ?: ScrollPositionListener(recycler)).addListener { _, visibleItems, lockBoundary, totalItems, isIdle ->
                if (isIdle) {
                    // Both triggers get the same positions; each applies its own condition.
                    forwardController.updatePositions(
                        visibleItems,
                        lockBoundary,
                        totalItems
                    )
                    backwardController.updatePositions(
                        visibleItems,
                        lockBoundary,
                        totalItems
                    )
                }
            }
        }
    }

    protected fun createLockAllContext(): CoroutineContext.Element = LockContext(forwardController, backwardController)
    protected fun createLockForwardContext(): CoroutineContext.Element = LockContext(forwardController)
    protected fun createLockBackwardContext(): CoroutineContext.Element = LockContext(backwardController)

    fun reset() {
        // onReset runs first, so subclasses still see the running jobs and items. Cancelling scope
        // then stops every operation before the list is cleared.
        onReset()
        scope.cancel()
        pagedList.clear()
    }

    private class LockContext(private val one: LockStateController, private val second: LockStateController? = null) : AbstractCoroutineContextElement(LockContext) {
        companion object : CoroutineContext.Key<LockContext>
        /**
         * Enough new items unlocks the triggers and too few disables them. addedCount becomes the
         * minimum interval before the next trigger.
         */
        fun updateLock(shouldUnlock: Boolean, addedCount: Int) {
            one.updateState(
                if (shouldUnlock) LockState.UNLOCKED else LockState.DISABLED,
                minInterval = addedCount
            )
            second?.updateState(
                if (shouldUnlock) LockState.UNLOCKED else LockState.DISABLED,
                minInterval = addedCount
            )
        }

        fun lock() {
            // force is set so the lock applies whatever state the trigger is in, and the triggers
            // stay quiet while a load runs.
            one.updateState(LockState.LOCKED, force = true)
            second?.updateState(LockState.LOCKED, force = true)
        }
    }

    protected fun loadOperation(
            context: CoroutineContext = EmptyCoroutineContext,
            block: suspend EditableScope<Item>.() -> Unit
    ): Job {
        return operation(context) {
            // The lock element comes from the context passed to loadOperation, because it becomes
            // part of the launched coroutine's context.
            val lockContext = coroutineContext[LockContext]
            lockContext?.lock()
            val scope = PredicateScope(this)
            try {
                block(
                    scope
                )
            } finally {
                // This runs in finally, so the triggers leave LOCKED even when the block fails or
                // is cancelled.
                lockContext?.updateLock(scope.hasEnoughNewItems(), scope.addedCount)
            }
        }
    }

    protected fun operation(
            context: CoroutineContext = EmptyCoroutineContext,
            block: suspend ItemScope<Item>.() -> Unit
    ): Job {
        // loadScope is added last, so its job replaces any Job in context as the operation's
        // parent.
        val combinedContext =
            context + loadScope
        val job = listScope.launchLocked(mutex, combinedContext + ExceptionLogger()) {
            // Operations emitted by the block are applied to the list on the main thread
            flow<Operation<Item>> {
                val scope = FlowItemScope(this)

                block(
                    scope
                )
            }.collect { operation ->
                withContext(Dispatchers.Main) {
                    // The collector finishes each execute before the block's emit returns. Items
                    // read after append therefore already include that operation.
                    operation.execute(pagedList)
                }
            }
        }

        context[TagContext]?.let {
            // put returns the job previously stored under this tag, and that job is cancelled.
            // Only the newest operation for a tag keeps running.
            jobsByTag.jobs.put(it.tag, job)?.cancel()
        }

        return job
    }

    private class TagContext(val tag: String) : AbstractCoroutineContextElement(TagContext) {
        companion object : CoroutineContext.Key<TagContext>
    }

    fun stop() {
        onDetached()
        // Running operations are cancelled, but loadScope remains usable, so loadItems can start
        // again at once.
        loadScope.cancelChildren()
        loadItems()
    }

    protected abstract fun loadItems(): Job

    protected open fun onAttached() = Unit

    protected open fun onReset() = Unit

    protected open fun onDetached() = Unit

    protected open fun loadNext(): Job? = null

    protected open fun loadPrevious(): Job? = null

    private inner class FlowItemScope(private val collector: FlowCollector<Operation<Item>>) :
            ItemScope<Item> {
        override val items: List<Item>
            get() = pagedList.adapterItems.toList()

        override val size: Int
            get() = pagedList.adapterItemCount

        override suspend fun append(operation: app.items3.Operation<Item>) {
            collector.emit(operation)
        }

        override val isComplete: Boolean
            get() = pagedList.adapterItemCount == 0
    }


    private inner class PredicateScope(private val scope: ItemScope<Item>) : EditableScope<Item>,
            ItemScope<Item> by scope {
        /**
         * Captured when the scope is built, before the block runs, so it serves as the baseline
         * for addedCount and the predicate.
         */
        private val oldItems = scope.items

        private var predicate: (old: List<Item>, new: List<Item>) -> Boolean =
            { old, new -> (new.size - old.size) >= threshold }

        override fun setPredicate(predicate: (old: List<Item>, new: List<Item>) -> Boolean) {
            this.predicate = predicate
        }

        val addedCount
            get() = size - oldItems.size

        fun hasEnoughNewItems() =
            predicate(
                oldItems,
                scope.items
            )
    }

    private class ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Failures in an operation are logged at debug level and go no further.
            Timber.d(exception)
        }
    }

    interface ItemScope<Item : DecoratedItem<*>> {
        val items: List<Item>
        val size: Int
        suspend fun append(operation: Operation<Item>)
        val isComplete: Boolean
    }

    /**
     * An operation's list in the form the messages source reads it: [items], [count], [dispatch]
     * and, for a load, [complete] with whether more pages are expected (the load's predicate).
     */
    class Holder<Item : DecoratedItem<*>>(private val scope: ItemScope<Item>) {
        val items: List<Item> get() = scope.items
        val count: Int get() = scope.size
        var completed: Boolean? = null
            private set

        suspend fun dispatch(operation: Operation<Item>) = scope.append(operation)

        fun complete(hasMore: () -> Boolean) {
            completed = hasMore()
            (scope as? EditableScope<Item>)?.setPredicate { _, _ -> hasMore() }
        }
    }
}
