/*
 * Holds one chat message as decoded by kotlinx serialization, with snake_case wire names mapped
 * onto Kotlin properties and attachments read from "files" by both kotlinx and Gson. Equality is
 * defined by hand so that timestamps compare by instant, and hashCode uses the same fields. isSame
 * matches a message to another copy of it by server id or uuid rather than by content. preview
 * builds a one-line text summary for display.
 */
package com.belbero.model.message

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.belbero.model.attachment.Attach
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import app.ui.hashCodeOf

@Serializable
data class Message(
    val id: Long,
    val uuid: String? = null,
    @SerialName("chat_id")
    val chatId: Long,
    val content: String,
    @Serializable(with = MessageKindSerializer::class)
    val kind: MessageKind,
    @SerialName("user_id")
    val userId: Long,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime,
    val important: Boolean = false,
    val lightning: Boolean = false,
    val shared: Boolean = false,
    val token: String? = null,
    @SerialName("files_count")
    val filesCount: Int = 0,
    @SerialName("images_count")
    val imagesCount: Int = 0,
    @SerialName("prev_message_id")
    val prevMessageId: Long? = null,
    @SerialName("edited_at")
    @Contextual
    val editedAt: DateTime? = null,
    val reading: Boolean = false,
    val read: Boolean = false,
    @SerialName("link_preview")
    val linkPreview: LinkPreview? = null,
    @SerialName("parent_message_id")
    val parentMessageId: Long? = null,
    @SerialName("linked_id")
    val linkedId: Long? = null,
    @SerialName("thread_id")
    val threadId: Long? = null,
    @SerialName("thread_message_count")
    val threadMessagesCount: Int = 0,
    @field:SerializedName("files")
    @SerialName("files")
    val attaches: List<Attach> = emptyList(),
    val reactions: List<Reaction> = emptyList()
) {

    fun asParentMessage(user: User): ParentMessage {
        // A message stores only userId, so the caller supplies the resolved User for the parent
        // view.
        return ParentMessage(id, content, createdAt, editedAt, imagesCount, filesCount, user)
    }

    /**
     * Leaves out uuid, userId, linkedId, threadId and threadMessagesCount, so two copies that
     * differ only in those fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Message) return false

        if (id != other.id) return false
        if (chatId != other.chatId) return false
        if (important != other.important) return false
        if (lightning != other.lightning) return false
        if (shared != other.shared) return false
        if (token != other.token) return false
        if (kind != other.kind) return false
        if (prevMessageId != other.prevMessageId) return false
        if (filesCount != other.filesCount) return false
        if (imagesCount != other.imagesCount) return false
        if (attaches != other.attaches) return false
        if (content != other.content) return false
        // Comparing millis ignores the zone and chronology that Joda's DateTime.equals also
        // checks, so the same instant parsed in different zones still matches.
        if (createdAt.millis != other.createdAt.millis) return false
        // Both null gives null == null, which counts as equal, and a null on only one side counts
        // as unequal.
        if (editedAt?.millis != other.editedAt?.millis) return false
        if (reading != other.reading) return false
        if (read != other.read) return false
        if (parentMessageId != other.parentMessageId) return false
        if (reactions != other.reactions) return false
        if (linkPreview != other.linkPreview) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses exactly the fields that equals compares, with dates as millis, so equal messages
        // produce equal hashes.
        return hashCodeOf(
            id, chatId, important, lightning, shared, token,
            kind, filesCount, imagesCount, prevMessageId,
            attaches, content, createdAt.millis, editedAt?.millis,
            reading, read, linkPreview, parentMessageId,
            reactions
        )
    }

    fun isSame(other: Message): Boolean {
        // Messages of different kinds never match, even if their ids coincide.
        if (other.kind != kind) return false
        // -1 marks an id not yet assigned, so two unsent messages with id -1 do not match on id.
        if (other.id != -1L && id != -1L && other.id == id) return true
        // The uuid match ignores case. A local copy with id -1 still matches its server copy with
        // id 5 when both carry the same uuid.
        if (!other.uuid.isNullOrEmpty() && !uuid.isNullOrEmpty() && other.uuid.equals(uuid, true)) return true
        return false
    }

    fun preview(context: Context): String {
        val builder = StringBuilder()

        // For filesCount 2, imagesCount 1 and content "hi", the result is "[2 <files plural>] [1
        // <images plural>] hi". Files always come before images.
        if (filesCount > 0) {
            builder.append("[")
            builder.append(filesCount.toString())
            builder.append(" ")
            builder.append(context.resources.getQuantityString(R.plurals.files, filesCount))
            builder.append("] ")
        }

        if (imagesCount > 0) {
            builder.append("[")
            builder.append(imagesCount.toString())
            builder.append(" ")
            builder.append(context.resources.getQuantityString(R.plurals.images, imagesCount))
            builder.append("] ")
        }

        builder.append(content)

        return builder.toString()
    }
}
