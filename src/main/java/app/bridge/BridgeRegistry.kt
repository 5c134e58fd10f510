/*
 * Keeps handlers in registration order and checks each one with canHandle. Because of that order,
 * firstHandler returns the earliest-registered handler that matches.
 */
package app.bridge

class BridgeRegistry {

    private val handlers = ArrayList<BridgeHandler>()

    fun firstHandler(command: ActionCommand): BridgeHandler? {
        return handlers.firstOrNull { handler ->
            handler.canHandle(command)
        }
    }

    fun allHandlers(command: ActionCommand): List<BridgeHandler> {
        return handlers.filter { handler ->
            handler.canHandle(command)
        }
    }

    fun register(bridge: BridgeHandler) {
        handlers.add(bridge)
    }
}
