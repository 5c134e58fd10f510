package app.di4

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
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
import org.robolectric.Robolectric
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
        // The shared file's provider names it but gives no stream: the file is skipped and the text still goes.
        Robolectric.setupContentProvider(NoStreamProvider::class.java, "share.nostream")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://share.nostream/note.txt"))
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

    class NoStreamProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        override fun getType(uri: Uri) = "text/plain"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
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
