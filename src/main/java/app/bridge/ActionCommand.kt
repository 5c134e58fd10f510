package app.bridge

/**
 * A command sent through the bridge. Each BridgeHandler says through canHandle which commands it
 * takes, and handle then runs them.
 */
interface ActionCommand
