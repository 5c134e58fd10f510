/*
 * Serializable record of a message with its chat name and creation time; the DateTime is read
 * through a contextually registered serializer.
 */
package co.quateto.core.model

import com.belbero.model.message.Message
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class ImportantMessage(
    val id: Long,
    @SerialName("chat_name") val chatName: String,
    @SerialName("created_at") @Contextual val createdAt: DateTime,
    val message: Message,
)
