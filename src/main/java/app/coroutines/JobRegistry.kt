/*
 * Carries a concurrent tag-to-job map inside a coroutine context, where its companion object
 * serves as the lookup key.
 */
package app.coroutines

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

class JobRegistry : CoroutineContext.Element {
    val jobs = ConcurrentHashMap<Any, Job>()

    override val key: CoroutineContext.Key<JobRegistry>
        get() = Companion

    companion object : CoroutineContext.Key<JobRegistry>
}
