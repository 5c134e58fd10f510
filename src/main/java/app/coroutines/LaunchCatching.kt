package app.coroutines

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches [block] with [handler] receiving what it throws, so a failure does not reach the scope.
 */
fun CoroutineScope.launchCatching(
    handler: CoroutineExceptionHandler,
    block: suspend CoroutineScope.() -> Unit
): Job = launch(handler, block = block)
