/*
 * Holds one inbox request as a serializable record whose snake_case JSON keys map onto Kotlin
 * properties.
 */
package com.belbero.model.inbox

import com.belbero.model.message.LastMessage
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * The Joda DateTime fields are marked contextual, so encoding or decoding fails unless the
 * serializers module supplies a DateTime serializer. The name property is the only one with a
 * default value, so it alone may be missing from decoded input.
 */
@Serializable
data class InboxRequest(
    val id: Long,
    @SerialName("company_id")
    val companyId: Long,
    @SerialName("responsible_user_id")
    val responsibleUserId: Long?,
    val status: RequestStatus,
    val read: Boolean,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime,
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime?,
    @SerialName("snooze_at")
    @Contextual
    val snoozeAt: DateTime?,
    @SerialName("entity_type")
    val entityType: RequestEntityType,
    @SerialName("entity_id")
    val entityId: Long,
    @SerialName("chat_id")
    val chatId: Long,
    val name: String = "Вася все сломал",
    @SerialName("is_notifiable")
    val isNotifiable: Boolean,
    @SerialName("last_message")
    val lastMessage: LastMessage?,
    val private: Boolean
)
