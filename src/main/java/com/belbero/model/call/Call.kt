/*
 * Holds one phone call record decoded from snake_case JSON by kotlinx.serialization. It carries
 * timing, the missed and active flags, the virtual line used, the linked client, permissions and
 * chat or inbox ids.
 */
package com.belbero.model.call

import com.belbero.model.contact.Client
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Decoding createdAt needs a contextual DateTime serializer registered in the serializers module
 * in use. The keys with defaults (direction and the chat, message, inbox contact and inbox ids)
 * may be missing from the input, and then become null or -1.
 */
@Serializable
data class Call(
    val id: Long,
    @SerialName("created_at")
    val createdAt: @Contextual DateTime,
    val duration: Int?,
    @SerialName("wait_time")
    val waitTime: Int?,
    val missed: Boolean,
    val active: Boolean,
    @SerialName("phone_number")
    val phoneNumber: String?,
    val direction: CallDirection? = null,
    val recorded: Boolean?,
    @SerialName("virtual_phone_id")
    val virtualPhoneId: Long?,
    @SerialName("virtual_phone_number")
    val virtualPhoneNumber: String?,
    @SerialName("virtual_phone_name")
    val virtualPhoneName: String?,
    val spam: Boolean?,
    val participants: List<Long>,
    val client: Client?,
    val permissions: CallPermissions,
    @SerialName("chat_id")
    val chatId: Long = -1,
    @SerialName("message_id")
    val messageId: Long = -1,
    @SerialName("thread_id")
    val threadId: Long?,
    @SerialName("inbox_contact_id")
    val inboxContactId: Long = -1,
    @SerialName("inbox_id")
    val inboxId: Long = -1,
)
