/*
 * Fetches one note by id as soon as it is created and keeps the loaded note and the edited text as
 * two separate state flows. The subtitle is derived from both flows. A failed load emits a toast
 * on messages, while save writes the text only when it differs from what was loaded.
 */
package app.note.screen

import android.content.Context
import xj.NoteRepository
import app.navigation.RequestResult
import app.navigation.TaggedCoroutineHost
import app.note.R
import app.ui3.ToastMessage
import com.belbero.model.note.Note
import com.belbero.networking.LoadResult
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject

class NoteViewModel(private val noteId: Long) : TaggedCoroutineHost() {

    private val repository: NoteRepository by inject()
    private val context: Context by inject()

    val note = MutableStateFlow<Note?>(null)

    val content = MutableStateFlow("")

    val messages = MutableSharedFlow<RequestResult>()

    /**
     * Before the load, note is null and content is "", so null == "" is false and the editing
     * string shows until the note arrives.
     */
    val subtitle = note.combine(content) { note, content ->
        if (note?.content == content) {
            note?.description().orEmpty()
        } else {
            context.getString(R.string.note_is_editing)
        }
    }

    init {
        scope.launch {
            // Any result other than Success leaves note null and reports the failure only as a
            // toast.
            when (val result = repository.fetchChatNote(noteId)) {
                is LoadResult.Success -> {
                    note.value = result.payload
                    content.value = result.payload.content
                }
                else -> messages.emit(ToastMessage(R.string.note_load_failed))
            }
        }
    }

    fun save() {
        // NonCancellable lets the write finish even after cancelAll runs once the screen is
        // destroyed.
        scope.launch(NonCancellable) {
            val n = note.value
            // Skips the write when the text equals the loaded note's content, or is empty while no
            // note is loaded.
            if ((n?.content ?: "") != content.value) {
                // The timestamp is taken when the write runs, not when the user stopped typing.
                repository.saveNote(noteId, content.value, DateTime.now())
            }
        }
    }
}
