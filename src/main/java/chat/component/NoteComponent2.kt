/*
 * Contract for one chat's note stream and for hiding that note.
 */
package chat.component

import com.belbero.model.note.Note
import kotlinx.coroutines.flow.SharedFlow

interface NoteComponent2 {

    val note: SharedFlow<Note?>

    fun hideNote()
}
