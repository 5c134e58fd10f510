/*
 * Gives FastAdapter view holders a shared supervisor scope on the main thread and a tag-keyed map
 * of running jobs. Helpers launch flow collection or view binding under a tag, cancelling any job
 * already registered under that tag. Detaching the view from its window or unbinding the item
 * cancels all children and clears the map. Attaching looks up the bound item from the view tag and
 * forwards it to onItemAttached.
 */
package app.items3

import android.view.View
import androidx.collection.ArrayMap
import app.coroutines.JobRegistry
import app.ui.binding.CoroutineViewBinder
import com.mikepenz.fastadapter.FastAdapter
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Extends [FastAdapter.ViewHolder] with utils for coroutineJob management
 */
abstract class CoroutineViewHolder<Item : DecoratedItem<*>>(itemView: View) :
    FastAdapter.ViewHolder<Item>(itemView) {
    /**
     * A SupervisorJob keeps one failing child from cancelling the others or the scope, and
     * cancelChildren leaves it usable for later binds.
     */
    protected val job = SupervisorJob()
    protected val scope = CoroutineScope(Dispatchers.Main.immediate + job + JobRegistry())
    protected val jobs = ArrayMap<String, Job>()

    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                @Suppress("UNCHECKED_CAST")
                val item = v.getTag(StringIds.ITEM) as? Item ?: return
                onItemAttached(item)
            }

            override fun onViewDetachedFromWindow(v: View) {
                job.cancelChildren()
                jobs.clear()
            }
        })
    }

    protected fun <V : View> launchBinding(view: V, block: CoroutineViewBinder<V>.() -> Unit) {
        val viewJob = Job(job)
        // The key is built from the view id, so rebinding the same view cancels its previous
        // binding job.
        jobs.put("view:bind:${view.id}", viewJob)?.cancel()
        block(CoroutineViewBinder(view, CoroutineScope(Dispatchers.Main.immediate + viewJob)))
    }

    protected fun <T> collectLatestSafely(flow: Flow<T>, tag: String, block: suspend (T) -> Unit) {
        val weakRefView = WeakReference(itemView)
        val newJob = scope.launch {
            flow.collectLatest {
                val view = weakRefView.get()
                if (view?.isAttachedToWindow == true) {
                    block(it)
                } else {
                    // Stops collection once the view is gone or detached; the exception ends this
                    // coroutine without counting as a failure.
                    throw CancellationException()
                }
            }
        }
        // put returns the job previously stored under this tag, and that job is cancelled so only
        // one collector runs per tag.
        jobs.put(tag, newJob)?.cancel()
    }

    protected fun <T> collectSafely(flow: Flow<T>, tag: String, block: suspend (T) -> Unit) {
        val weakRefView = WeakReference(itemView)
        val newJob = scope.launch {
            flow.collect {
                val view = weakRefView.get()
                if (view?.isAttachedToWindow == true) {
                    block(it)
                } else {
                    throw CancellationException()
                }
            }
        }
        jobs.put(tag, newJob)?.cancel()
    }

    /**
     * FastAdapter unbinds a holder when it is recycled, so this also stops work on recycle.
     */
    override fun unbindView(item: Item) {
        job.cancelChildren()
        jobs.clear()
    }

    /**
     * Callback on holder attached to window
     * @param item bound item
     */
    protected open fun onItemAttached(item: Item) {}

    /**
     * Returns whether coroutine job is currently active
     * @param tag job tag
     */
    protected fun isJobActive(tag: String): Boolean {
        // False both for unknown tags and for finished or cancelled jobs.
        return jobs[tag]?.isActive == true
    }
}
