/*
 * Reaction request: a code plus the message ID, sent as message_id.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ReactionRequest(
    val code: String,
    @SerialName(value = "message_id") val messageId: Long,
)
