package chat.component

import com.belbero.model.note.Note
import kotlinx.coroutines.flow.Flow

/**
 * Exposes notes as a Flow, plus a refresh call that returns nothing.
 */
interface NoteComponent2 {

    fun notes(): Flow<Note>

    fun refresh()
}
