/*
 * Lists the note types, printed lowercase with underscores kept, so INBOX_NOTE prints
 * "inbox_note".
 */
package app.analytics

import java.util.Locale

enum class NoteType {
    REGULAR,
    FEEDBACK,
    INBOX_MESSAGE,
    INBOX_NOTE;


    override fun toString(): String {
        return super.toString().lowercase(Locale.getDefault())
    }
}
