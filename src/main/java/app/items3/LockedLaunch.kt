package app.items3

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

fun CoroutineScope.launchLocked(
    mutex: Mutex,
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
): Job {
    // The lock is taken inside the new coroutine, so blocks sharing the mutex run one at a time.
    return launch(context) {
        mutex.withLock {

            block.invoke(this)

        }
    }

}
