/*
 * Serializable request payload for one message: optional text, flags, parent message id, uuid and
 * attachments (under the JSON key files), plus a required kind encoded by MessageKindSerializer.
 */
package co.quateto.core.model.request

import com.belbero.model.message.MessageKind
import com.belbero.model.message.MessageKindSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MessageBody(
    val content: String? = null,
    val lightning: Boolean? = null,
    @SerialName("parent_message_id") val parentMessageId: Long? = null,
    val uuid: String? = null,
    @SerialName("files") val attaches: List<AttachBody>? = null,
    @Serializable(with = MessageKindSerializer::class) val kind: MessageKind,
)
