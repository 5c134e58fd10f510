/*
 * Serializable snapshot of a thread: its id, update time, one message with its chat, and the
 * chat's last messages. @SerialName maps snake_case JSON names, updatedAt needs a contextual
 * DateTime serializer, and lastMessages becomes empty when absent.
 */
package co.quateto.core.model

import com.belbero.model.message.Message
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class ExtendedThread(
    @JvmField
    val id: Long,
    @JvmField
    @SerialName("relevant_message_chat_name")
    val messageChatName: String? = null,
    @JvmField
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime,
    @JvmField
    val message: Message,
    @JvmField
    val chat: Chat,
    @JvmField
    @SerialName("chat_last_messages")
    val lastMessages: List<Message> = emptyList(),
)
