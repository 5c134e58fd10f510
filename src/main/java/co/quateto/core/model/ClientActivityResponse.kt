/*
 * Holds one page of mixed activity items together with its meta block.
 */
package co.quateto.core.model

class ClientActivityResponse(
    @JvmField val data: List<ClientActivityModel>,
    @JvmField val meta: ClientActivityMeta,
)
