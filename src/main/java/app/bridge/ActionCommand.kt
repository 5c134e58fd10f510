package app.bridge

/**
 * Marker for a command sent over the bridge: [BridgeRegistry] finds the [BridgeHandler]s whose
 * canHandle accepts it.
 */
interface ActionCommand
