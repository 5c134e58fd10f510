/*
 * Names a message and its chat, decoded from snake_case keys; uuid may be null.
 */
package co.quateto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MessageEventPayload(
    @SerialName("message_id")
    val messageId: Long,
    @SerialName("chat_id")
    val chatId: Long,
    val uuid: String?,
)
