/*
 * Bundles a message with its user presence, attachment uploads and optional parent, thread and
 * event sources, and decides whether two bundles stand for the same message of the same kind.
 */
package app.task

import app.event.ItemExtras
import com.belbero.model.message.Message
import upload.UploadAttachTask
import java.util.UUID

data class MessageTask(
    val message: Message,
    val userTask: UserPresence,
    val attachTasks: List<UploadAttachTask> = emptyList(),
    val parentMessageTask: ParentSource? = null,
    val threadTask: ThreadState? = null,
    val eventTask: ItemExtras? = null,
    val uuid: String = message.uuid?.lowercase() ?: UUID.randomUUID().toString()
) {

    fun isSameTask(other: MessageTask): Boolean {
        val message = other.message

        val sameKind = message.kind == this.message.kind

        // An id of -1 never counts as a match, so two messages both at -1 are compared by uuid
        // instead.
        fun sameId() = message.id != -1L && this.message.id != -1L
                && message.id == this.message.id

        fun sameUuid() = other.uuid.equals(uuid, true)

        return sameKind && (sameId() || sameUuid())
    }

}
