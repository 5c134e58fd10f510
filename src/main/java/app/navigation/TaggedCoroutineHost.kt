package app.navigation

import androidx.collection.ArrayMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.koin.core.component.KoinComponent
import timber.log.Timber
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Base class providing tagged coroutine management.
 *
 * Allows launching and cancelling coroutines by tag.
 */
abstract class TaggedCoroutineHost : KoinComponent {
    
    /**
     * A SupervisorJob keeps one failing tagged coroutine from cancelling the others in scope.
     */
    protected val job: CompletableJob = SupervisorJob()
    
    /**
     * Coroutine scope tied to this instance's lifecycle.
     * Cancelled when [cancelAll] is called.
     */
    protected val scope: CoroutineScope = CoroutineScope(job + Dispatchers.Main.immediate)
    
    /**
     * Mutex available to subclasses.
     */
    protected val mutex = Mutex()
    
    /**
     * Map of active tagged jobs.
     */
    private val jobs = ArrayMap<Any, Job>()
    
    /**
     * Launch a coroutine with a tag.
     * If a job with the same tag exists, it will be cancelled first,
     * unless it is still active and [replace] is false.
     *
     * @param tag Unique identifier for this coroutine
     * @param context Additional coroutine context elements
     * @param block The suspending lambda to execute
     * @return The launched Job
     */
    protected fun CoroutineScope.launchTagged(
        tag: Any,
        context: CoroutineContext = EmptyCoroutineContext,
        replace: Boolean = true,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        // The same tag means the same slot. A later launch replaces the earlier job unless replace
        // is false and that job is still running.
        val existing = jobs[tag]
        // With replace false, a finished job does not block. A new job is launched and stored
        // under the tag.
        if (existing != null && existing.isActive && !replace) {
            return existing
        }
        existing?.cancel()
        
        // The launch uses the receiver scope, not necessarily scope, merged with context. Such
        // jobs are not cancelled by cancelAll.
        val newJob = launch(context, block = block)
        // Finished jobs stay in the map until the tag is reused or cancelTagged is called.
        jobs[tag] = newJob
        return newJob
    }
    
    /**
     * Collect a Flow within a tagged coroutine.
     *
     * @param tag Unique identifier for this collection
     * @param action The collection action
     * @return The collection Job
     */
    protected fun <T> Flow<T>.collectTagged(
        tag: Any,
        replace: Boolean = true,
        action: suspend (T) -> Unit
    ): Job {
        // The Flow overload of launchTagged is used here, so collection always runs in scope.
        return onEach(action).launchTagged(tag, replace)
    }
    
    /**
     * Launch this Flow in a tagged coroutine using [scope].
     *
     * @param tag Unique identifier for this collection
     * @return The collection Job
     */
    protected fun <T> Flow<T>.launchTagged(
        tag: Any,
        replace: Boolean = true
    ): Job {
        val existing = jobs[tag]
        if (existing != null && existing.isActive && !replace) {
            return existing
        }
        existing?.cancel()

        // The collection always runs in scope, whatever scope the caller is in.
        val newJob = launchIn(scope)
        jobs[tag] = newJob
        return newJob
    }
    
    /**
     * Cancel a tagged coroutine.
     *
     * @param tag The tag of the coroutine to cancel
     */
    protected fun cancelTagged(tag: Any) {
        // The tag is removed as well as cancelled, so the next launch with it starts fresh.
        jobs.remove(tag)?.cancel()
    }
    
    /**
     * Override to add cleanup logic before cancelling all jobs.
     */
    protected open fun onCleared() {}
    
    /**
     * Cancel all coroutines and clean up.
     * Call this when the host is being destroyed.
     */
    fun cancelAll() {
        // onCleared runs while scope is still active.
        onCleared()
        // This cancels every job started in scope. Afterwards scope can no longer launch.
        scope.cancel()
    }

    /**
     * The parent job of what items of this host launch; cancelled with it.
     */
    protected val dispatcher: Job get() = job

    /**
     * Logs what a coroutine launched with it throws.
     */
    protected val errorHandler = CoroutineExceptionHandler { _, error -> Timber.e(error) }

    /**
     * Passes each value of [flow] to [action], in a coroutine tagged by [field].
     */
    protected fun <T> watchField(flow: Flow<T>, field: Any, replace: Boolean = true, action: suspend (T) -> Unit): Job =
        flow.collectTagged(field, replace, action)

    /**
     * Collects [flow] in a coroutine tagged by [field].
     */
    protected fun bindField(flow: Flow<*>, field: Any): Job = flow.launchTagged(field)

    /**
     * The parent job of the data sources this host keeps (their loads); cancelled with it.
     */
    protected fun attachmentStore(): Job = job
}
