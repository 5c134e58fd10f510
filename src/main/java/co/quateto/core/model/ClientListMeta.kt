/*
 * Serializable meta block of a client list, holding only the total count.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class ClientListMeta(
    @JvmField val total: Int,
)
