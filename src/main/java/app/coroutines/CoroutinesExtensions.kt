package app.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

//
// <coroutineScope>.launchTagged
//

/**
 * Launches a tagged coroutine within the [coroutineScope].
 *
 * Registers a coroutine with the [tag] in the supplied [JobRegistry].
 * If a job with the same [tag] is already active:
 * - When [cancelIfActive] is `true` (default), the previous job is canceled before launching the new one.
 * - When [cancelIfActive] is `false`, the existing job is returned and the new [block] is not executed.
 *
 * This ensures proper job management and avoids double-processing.
 *
 * @param tag A unique identifier for the coroutine.
 * @param context Optional coroutine context; a [JobRegistry] in it takes precedence over the scope's one.
 * @param cancelIfActive If `true`, cancels any previously registered job with the same [tag]. If `false`, skips launching a new job if one is active.
 * @param block The coroutine code to execute.
 * @return The registered [Job] instance (either newly launched or reused if still active).
 *
 * Usage example:
 * ```
 * val job = coroutineScope.launchTagged(
 *     tag = "mplayer",
 *     context = Dispatchers.Main,
 *     cancelIfActive = false
 * ) {
 *     // Coroutine code
 * }
 * ```
 */
fun CoroutineScope.launchTagged(
    tag: Any,
    context: CoroutineContext = EmptyCoroutineContext,
    cancelIfActive: Boolean = true,
    block: suspend CoroutineScope.() -> Unit
): Job {

    // A registry in the argument context wins over the scope's one.
    var registry: JobRegistry? = context[JobRegistry] // From explicit argument context
    if (registry == null) {
        registry = this.coroutineContext[JobRegistry] // From the surrounding coroutine context
    }

    // If registry is still not defined, then just launch the job anyway
    // not registering it to any registry
    if (registry == null) {
        // Without a registry, the tag and cancelIfActive are ignored and every call launches.
        return launch(context = context, block = block)
    }

    // Now, registry is defined, so do the complete routine

    // Check if a job with such tag is still active
    val activeJob: Job? = registry.jobs[tag]

    // A completed or cancelled job under the tag is replaced even when cancelIfActive is false.
    if (activeJob != null && activeJob.isActive && !cancelIfActive) {
        return activeJob
    }

    // Cancel the current job with such tag
    activeJob?.cancel()

    // Launch new job
    val newJob = launch(context = context, block = block)
    // cancel() does not wait, so the old job may still be running as this one starts.
    registry.jobs[tag] = newJob

    return newJob
}

/**
 * Cancels and removes a previously launched job associated with the given [tag].
 *
 * Looks up the [JobRegistry] from the current coroutine context and removes
 * the job mapped to [tag]. If such a job exists, it will be
 * canceled and returned; otherwise returns `null`.
 *
 * @param tag Identifier of the job to cancel.
 * @param cause Optional cancellation cause.
 * @return The [Job] that was canceled, or `null` if no registry or no matching job.
 */
fun CoroutineScope.cancelTagged(tag: Any, cause: CancellationException? = null): Job? {
    // Only the scope's own context is searched; a registry passed solely as launchTagged's context
    // argument is not found here.
    val registry = coroutineContext[JobRegistry] ?: return null
    // The entry is removed even if its job already completed; cancelling that job does nothing.
    val job = registry.jobs.remove(tag) ?: return null
    job.cancel(cause)
    return job
}

//
// <flow>.collectTagged
//

/**
 * [Flow] extension that launches the collection of this flow in [coroutineScope]
 * via [launchTagged] with given parameters
 * and makes it cancel the previous collector coroutine with the same tag.
 *
 * Line:
 * ```
 * myFlow.collectTagged("player1", coroutineScope) { value -> // handle flow collection
 * }
 * ```
 * ... is equivalent to this:
 * ```
 * coroutineScope.launchTagged("player1") {
 *     myFlow.collect { value -> // Cancels and ignores the previously set collecting coroutine with the "player1" tag
 *          // Handle flow collection
 *     }
 * }
 * ```
 */
fun <T> Flow<T>.collectTagged(
    tag: Any,
    coroutineScope: CoroutineScope,
    cancelIfActive: Boolean = true,
    collector: FlowCollector<T>
): Job {
    // No context is passed, so tagging works only if coroutineScope carries a JobRegistry.
    return coroutineScope.launchTagged(
        tag = tag,
        cancelIfActive = cancelIfActive
    ) {
        // The label is needed because this inside the block is the launched CoroutineScope.
        this@collectTagged.collect(collector)
    }
}

/**
 * Runs [action] for each value of this flow, collecting it in [coroutineScope].
 */
fun <T> Flow<T>.collectIn(
    coroutineScope: CoroutineScope,
    action: suspend (value: T) -> Unit
): Job = this
    .onEach(action)
    .launchIn(coroutineScope)

//
// <coroutineScope>.launchLocked
//

/**
 * Ensures a coroutine waits for the previous one that uses the same [mutex]
 * and is finished before executing its own [block].
 *
 * Usage example:
 * ```
 * val job = launchLocked(mutex) {
 *     // Critical section
 * }
 * ```
 */
fun CoroutineScope.launchLocked(
    mutex: Mutex,
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job {
    // The lock is taken inside the new coroutine, so this returns at once while block waits.
    return this.launch(context = context) {
        mutex.withLock {
            // The mutex is released even if block throws; locking it again inside block never
            // returns.
            block()
        }
    }
}
