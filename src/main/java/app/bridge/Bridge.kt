/*
 * Looks up BridgeHandler instances for an ActionCommand through the BridgeRegistry held in Koin
 * and runs them as suspending calls. A single dispatch goes to the first matching handler.
 * handleAllMatching runs every matching handler at once and waits for all of them.
 * resolveResulting passes a ResultingBridge to the first match and then awaits its deferred
 * result.
 */
package app.bridge

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.koin.core.Koin

fun ActionCommand.findHandler(koin: Koin): BridgeHandler? {
    return koin.get<BridgeRegistry>().firstHandler(this)
}

fun ActionCommand.findHandlers(koin: Koin): List<BridgeHandler> {
    return koin.get<BridgeRegistry>().allHandlers(this)
}

/**
 * When no registered handler accepts the command, this returns without doing anything.
 */
suspend fun ActionCommand.dispatch(koin: Koin) {
    val handler = findHandler(koin)
    handler?.handle(this)
}

suspend fun handleAsync(handlers: List<BridgeHandler>, action: ActionCommand) {
    // coroutineScope returns only after every launched handler finishes, and a failure in one
    // handler cancels the others.
    coroutineScope {
        handlers
            .map { handler -> launch { handler.handle(action) } }
            .joinAll()
    }
}

/** [handleAsync] as a call on the handlers found for [action]. */
suspend fun List<BridgeHandler>.handleAll(action: ActionCommand) = handleAsync(this, action)

suspend fun ActionCommand.handleAllMatching(koin: Koin) {
    handleAsync(findHandlers(koin), this)
}

suspend fun <T : Any> handleResulting(handler: BridgeHandler, bridge: ResultingBridge<T>): T {
    handler.handle(bridge)
    // Suspends until something completes the bridge's deferred, so a handler that never completes
    // it keeps this call waiting.
    return bridge.toDeferred().await()
}

suspend fun <T : Any> ResultingBridge<T>.resolveResulting(koin: Koin): T? {
    return findHandler(koin)?.let { handler -> handleResulting(handler, this) }
}
