/*
 * Notification event carrying an updated Note and its chat id.
 */
package co.quateto.core.model

import com.belbero.model.note.Note

data class NoteUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val chatId: Long,
    val note: Note
) : NotificationEvent()
