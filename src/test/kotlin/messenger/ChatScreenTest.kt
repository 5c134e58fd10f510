/*
 * Drives the chat screen end to end: openChat signs in and opens the chat, the test waits for a
 * seeded message, then types and sends a text. It first polls the server until the text is stored,
 * and only then polls the list until a shown TextView carries it.
 */
package messenger

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.R
import co.quateto.gap.apiCall
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat screen, opened from a chats-list row, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatScreenTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aChatOpensFromItsRowShowsItsMessagesAndSendsAText() {
        val app = openChat("Общий чат")
        app.waitFor("messages") { app.withText("Спасибо! Рада всех видеть.") }

        // The nanoTime suffix keeps the text unique, so a copy stored by an earlier run cannot
        // satisfy the checks.
        val text = "Проверка связи " + System.nanoTime()
        app.type(R.id.inputView, text)
        app.activity.findViewById<View>(R.id.sendButton).performClick()
        app.idle()

        // Built once; each call inside waitFor makes a fresh GET, so every attempt sees new data.
        val messages = messagesOfChat1()
        app.waitFor("the message on the server") {
            messages().takeIf { list -> (0 until list.length()).any { list.getJSONObject(it).optString("content") == text } }
        }
        val list = app.activity.findViewById<RecyclerView>(R.id.list)
        app.waitFor("the message in the list") {
            // Lets pending main-looper work such as adapter updates run before the views are read.
            app.idle()
            // Exact equality here, unlike row's substring match.
            app.views(list).firstOrNull { it is android.widget.TextView && it.isShown && it.text.toString() == text }
        }
    }

    /** Reads chat 1's newest messages from the stand-in as admin. */
    private fun messagesOfChat1(): () -> org.json.JSONArray = {
        org.json.JSONArray(apiCall("GET", "messages?chat_id=1&per=50").second)
    }
}
