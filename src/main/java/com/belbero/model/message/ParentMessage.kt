/*
 * Serializable data about a message that another message refers to, with counts of attached images
 * and files and the sending user. formatContent builds one line of text: a file label, then an
 * image label, then the body. equals and hashCode use the same fields and treat them the same way:
 * instants as epoch millis, and the user only by display name. Because they match, equal messages
 * always hash alike in sets and maps.
 */
package com.belbero.model.message

import android.content.Context
import com.belbero.R
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class ParentMessage(
    @JvmField val id: Long = 0L,
    @JvmField val content: String = "",
    @JvmField @SerialName("created_at") @Contextual val createdAt: DateTime = DateTime.now(),
    @JvmField @SerialName("edited_at") @Contextual val editedAt: DateTime? = null,
    @JvmField @SerialName("images_count") val imagesCount: Int = 0,
    @JvmField @SerialName("files_count") val filesCount: Int = 0,
    @JvmField val user: User
) {
    /**
     * Each nonzero count adds the localized count-and-plural-noun label followed by a space. The
     * final trim removes the trailing space when content is empty, so with no attachments and no
     * content the result is "".
     */
    fun formatContent(context: Context): String {
        val builder = StringBuilder()

        if (filesCount > 0) {
            builder.append(context.getString(R.string.message_attach_count_pattern,
                filesCount, context.resources.getQuantityString(R.plurals.files, filesCount)))
            builder.append(" ")
        }

        if (imagesCount > 0) {
            builder.append(context.getString(R.string.message_attach_count_pattern,
                imagesCount, context.resources.getQuantityString(R.plurals.images, imagesCount)))
            builder.append(" ")
        }

        return builder
            .append(content)
            .toString()
            .trim()
    }

    /**
     * Instants compare by millis, so the same moment in different zones matches, and a null
     * editedAt counts as 0.
     */
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is ParentMessage -> false
        id != other.id -> false
        content != other.content -> false
        createdAt.millis != other.createdAt.millis -> false
        (editedAt?.millis ?: 0L) !=
                (other.editedAt?.millis ?: 0L) -> false
        imagesCount != other.imagesCount -> false
        filesCount != other.filesCount -> false
        user.displayName != other.user.displayName -> false
        else -> true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = result * 31 + content.hashCode()
        result = result * 31 + createdAt.millis.hashCode()
        result = result * 31 + (editedAt?.millis?.hashCode() ?: 0)
        result = result * 31 + imagesCount
        result = result * 31 + filesCount
        result = result * 31 + user.displayName.hashCode()
        return result
    }

    companion object {
        val empty = ParentMessage(id = -1, user = User(-1))
    }
}
