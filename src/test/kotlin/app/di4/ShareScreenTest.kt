package app.di4

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A SEND intent opens the chat picker; picking a chat and confirming opens that chat with the text to send. */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun sendIntentOpensThePickerAndForwardsToTheChosenChat() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        // A chat of hers made just now stands first in the picker, whatever other tests left.
        val name = "Поделиться h2b-" + System.nanoTime()
        val chatId = org.json.JSONObject(apiCall("POST", "chats", """{"chat":{"name":"$name","member_ids":[4]}}""", "maria").second).getJSONObject("data").getLong("id")
        val text = "Привет из общего доступа"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        app.newIntent(send)
        val share = app.waitFor("share screen") { app.activity.topScreen as? ShareScreen }
        app.tapRow(name)
        // The screen's own button (after the picker's views) shows once a chat is selected.
        val fab = app.waitFor("send button") {
            app.views(share.view!!).filterIsInstance<FloatingActionButton>().lastOrNull()?.takeIf { it.isShown }
        }
        fab.performClick()
        // The picked chat opens with the shared text in its composer.
        val chat = app.waitFor("the picked chat") { app.activity.topScreen as? messenger.ChatScreen }
        assertEquals(chatId, messenger.ChatScreen.getChatId(chat))
        app.waitFor("the shared text in the composer") {
            app.views(app.waitForView(co.quateto.gap.R.id.inputView)).filterIsInstance<android.widget.EditText>().firstOrNull { it.text.toString() == text }
        }
    }

    private fun AppDriver.tapRow(text: String) {
        var row: View = waitFor(text) {
            withText(text) ?: null.also {
                views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) }
            }
        }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
