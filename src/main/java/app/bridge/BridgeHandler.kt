package app.bridge

/**
 * canHandle picks handlers in BridgeRegistry before handle is called.
 */
interface BridgeHandler {
    suspend fun handle(bridgeParcel: BridgeParcel)
    fun canHandle(bridgeParcel: BridgeParcel): Boolean
}
