/*
 * A handler's contract: canHandle decides whether it accepts a command, and handle processes that
 * command as a suspending call.
 */
package app.bridge

interface BridgeHandler {
    suspend fun handle(command: ActionCommand)
    fun canHandle(command: ActionCommand): Boolean
}
