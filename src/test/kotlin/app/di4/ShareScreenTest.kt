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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A SEND intent opens the chat picker; picking a chat and confirming leaves for that chat. */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun sendIntentOpensThePickerAndForwardsToTheChosenChat() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        // A chat of hers made just now stands first in the picker, whatever other tests left.
        val name = "Поделиться h2b-" + System.nanoTime()
        apiCall("POST", "chats", """{"chat":{"name":"$name","member_ids":[4]}}""", "maria")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Привет из общего доступа")
        app.newIntent(send)
        val share = app.waitFor("share screen") { app.activity.topScreen as? ShareScreen }
        app.tapRow(name)
        // The screen's own button (after the picker's views) shows once a chat is selected.
        val fab = app.waitFor("send button") {
            app.views(share.view!!).filterIsInstance<FloatingActionButton>().lastOrNull()?.takeIf { it.isShown }
        }
        fab.performClick()
        app.waitFor("share screen closed") { app.activity.topScreen.takeIf { it !is ShareScreen } }
        assertTrue(app.activity.topScreen is messenger.ChatScreen)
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
