/*
 * Serializable request body that sends the new owner's ID as owner_id.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class TransferOwnershipRequest(
    @SerialName("owner_id")
    @JvmField
    val ownerId: Long,
)
