/*
 * Exposes one chat's note, withheld while it is blank or hidden, and lets the user hide it. The
 * repository's note flow is combined with the stored set of hidden chat ids and shared eagerly on
 * the component scope, replaying the latest value. hideNote adds this chat's id to that stored
 * set, so the combined flow then emits null.
 */
package chat.component

import com.belbero.model.note.Note
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import xj.NoteRepository
import app.datastore.SimpleDataStore
import app.datastore.hiddenNotes

internal class ChatNoteComponent(
    private val id: Long,
    private val componentScopeProvider: JobScopeHolder,
    private val noteRepository: NoteRepository,
    private val simpleStore: SimpleDataStore
) : NoteComponent2 {

    /**
     * Results without data are dropped, so note emits nothing until the first loaded note arrives.
     */
    private val noteFlow = noteRepository.chatNoteFlow(id).mapNotNull { it.data }

    private val hiddenNoteIds = simpleStore.hiddenNotes()

    // Emits null while the note is blank or hidden for this chat
    override val note: SharedFlow<Note?> = combine(
        noteFlow,
        hiddenNoteIds.flow()
    ) { note, ids ->
        if (note.content.isNotBlank() && !ids.contains(id)) {
            note
        } else {
            null
        }
    }.shareIn(componentScopeProvider.dispatcher(), SharingStarted.Eagerly, 1)

    override fun hideNote() {
        componentScopeProvider.dispatcher().launch {
            hiddenNoteIds.update {
                it + id
            }
        }
    }
}
