package app.bridge

/**
<<<<<<< HEAD
 * A command sent through the bridge. Each BridgeHandler says through canHandle which commands it
 * takes, and handle then runs them.
=======
 * Marker for a command sent over the bridge: [BridgeRegistry] finds the [BridgeHandler]s whose
 * canHandle accepts it.
>>>>>>> issue-3a
 */
interface ActionCommand
