/*
 * Serializable client body for a deal that maps fullName and phoneNumber to snake_case keys, with
 * every field defaulting to null.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
class DealClientRequestBody(
    @JvmField
    val id: Long? = null,
    @JvmField
    @SerialName("full_name")
    val fullName: String? = null,
    @JvmField
    @SerialName("phone_number")
    val phoneNumber: String? = null
)
