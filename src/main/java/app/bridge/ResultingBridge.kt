/*
 * A command that carries a deferred, through which a handler delivers a result of type T to the
 * caller.
 */
package app.bridge

import kotlinx.coroutines.CompletableDeferred

interface ResultingBridge<T : Any> : ActionCommand {

    fun toDeferred(): CompletableDeferred<T>
}
