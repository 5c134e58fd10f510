/*
 * Models an attachment as it travels in snake_case JSON, with -1 and empty-string defaults for
 * fields the payload leaves out. Identity for equality and hashing ignores name, key, url and
 * timestamps.
 */
package com.belbero.model.attachment

import android.content.Context
import app.ui.formatFileSize
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.joda.time.DateTime

/**
 * isUploaded is never serialized, so every decoded instance holds true; a missing created_at
 * becomes the time of decoding.
 */
@Serializable
data class Attach(
    val id: Long = -1L,
    val key: String = "",
    val name: String = "",
    @SerialName("file_type")
    val attachType: AttachType = AttachType.FILE,
    @SerialName("message_id")
    val messageId: Long = -1L,
    @SerialName("user_id")
    val userId: Long = -1L,
    val size: Long = -1L,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime = DateTime.now(),
    @SerialName("updated_at")
    @Contextual
    val updatedAt: DateTime? = null,
    val url: String = "",
    @Transient
    val isUploaded: Boolean = true,
) {

    // Equality only considers id, messageId, size and attachType
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is Attach && other.id == id && other.messageId == messageId &&
            other.size == size && other.attachType == attachType
    }

    fun fmtSize(context: Context) =
        size.formatFileSize(context)

    /**
     * Returns the whole name when it has no dot; "a.tar.gz" gives "gz".
     */
    val extension: String
        get() = name.substringAfterLast(".")

    override fun hashCode(): Int =
        ((id.hashCode() * 31 + attachType.hashCode()) * 31 + messageId.hashCode()) * 31 +
            size.hashCode()

    /**
     * Converts bytes to mebibytes; 3145728 bytes gives 3.0.
     */
    fun mib() = size.toFloat() / 1024 / 1024

}
