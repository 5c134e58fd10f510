/*
 * Maps a message record to snake_case serialized names; kind goes through MessageKindSerializer,
 * and the Joda createdAt needs a contextual serializer registered in the serializers module.
 */
package com.belbero.model.message

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Input without linked_id still decodes, with linkedId left null.
 */
@Serializable
data class LastMessage(
    val id: Long,
    @Serializable(MessageKindSerializer::class)
    val kind: MessageKind,
    @SerialName("plain_content")
    val plainContent: String?,
    @SerialName("files_count")
    val filesCount: Int,
    @SerialName("images_count")
    val imagesCount: Int,
    @SerialName("user_id")
    val userId: Long,
    @SerialName("user_name")
    val userName: String,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime,
    @SerialName("linked_id")
    val linkedId: Long? = null,
)
