/*
 * Serializable thread linking a chat and a message, together with that message's own chat id;
 * updatedAt needs a contextual Joda DateTime serializer registered.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import org.joda.time.DateTime

@Serializable
class Thread(
    val id: Long,
    @SerialName("chat_id")
    val chatId: Long,
    @SerialName("message_id")
    val messageId: Long,
    @SerialName("message_chat_id")
    val messageChatId: Long,
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime
)
