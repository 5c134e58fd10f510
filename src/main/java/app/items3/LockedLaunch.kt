package app.items3

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

fun CoroutineScope.launchLocked(
    mutex: Mutex,
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job {
    // The lock is asked for before this returns, and the mutex serves waiters first come first
    // served, so blocks sharing the mutex run one at a time, in the order they were launched.
    return launch(context, CoroutineStart.UNDISPATCHED) {
        mutex.withLock {
            // Leaves the caller's thread: the block runs on the context's dispatcher.
            yield()

            block.invoke(this)

        }
    }

}
