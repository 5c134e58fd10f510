/*
 * Signs in, opens the note editor for chat 2 through its link, and waits until the toolbar
 * subtitle shows the stored note has loaded. It then types a unique text, closes the editor with
 * back, and polls the server until chat 2's note holds that text and the editor has left the top.
 */
package app.note.screen

import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat note: opened by its link, edited, and saved on the server when the editor closes. */
@RunWith(RobolectricTestRunner::class)
class NoteEditTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun noteLinkOpensTheEditorAndClosingItSavesTheNote() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        app.openLink("quateto://comment/chat/2?isEditable=true")
        app.waitFor("editor") { app.activity.topScreen as? NoteEditFragment }
        // The subtitle leaves "editing" once the stored note has loaded into the field.
        val editing = app.activity.getString(R.string.note_is_editing)
        // Typing before the load could be overwritten when the stored note arrives in the field.
        app.waitFor("note loaded") { app.waitForView<androidx.appcompat.widget.Toolbar>(R.id.toolbar).subtitle?.takeIf { it.toString() != editing } }
        // The nanoTime suffix makes the text unique per run, so a note saved by an earlier run
        // cannot satisfy the server check.
        val text = "Заметка h2-" + System.nanoTime()
        app.type(R.id.content, text)
        // Back is what closes the editor, and the save is checked only through the server.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        app.waitFor("note on the server") { note(2).takeIf { it == text } }
        app.waitFor("editor closed") { app.activity.topScreen.takeIf { it !is NoteEditFragment } }
    }

    /**
     * Reads data.content of the chat's note as the signed-in admin.
     */
    private fun note(chatId: Long): String {
        return api("GET", "chats/$chatId/note").getJSONObject("data").getString("content")
    }
}
