package messenger

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.di2.S3Store
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import upload.AttachFileTest
import upload.serverMessages
import java.io.File

/**
 * The chat's own retry: a message whose file could not go up stays in the list
 * unsent; its actions sheet sends it again, and it reaches the server with the file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MessageRetryTest {

    private var chatId = 0L

    @After
    fun stopKoin() {
        // Gone again, so it does not push the seeded chats down the chats list of later tests.
        if (chatId > 0) runCatching { api("DELETE", "chats/$chatId") }
        co.quateto.gap.AppDriver.end()
    }

    @Test
    fun aFailedMessageIsSentAgainFromItsActions() = sendAgainThrough(R.string.message_action_resend)

    /** Its "retry" action too sends the failed message again, rather than dropping it. */
    @Test
    fun aFailedMessageIsRetriedFromItsActions() = sendAgainThrough(R.string.message_action_retry)

    private fun sendAgainThrough(action: Int) {
        // A discussion of its own, headed by a message so it tops the chats list.
        val chat = "Счета h6-" + System.nanoTime() % 100000
        chatId = api("POST", "chats", """{"chat":{"name":"$chat","member_ids":[2]}}""").getJSONObject("data").getLong("id")
        api("POST", "messages?chat_id=$chatId", """{"message":{"content":"Присылайте счета сюда"}}""")
        val name = "schet-${System.nanoTime()}.txt"
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText("Счёт № 17") }
        val picked = Uri.parse("content://messenger.retry.files/$name")
        Robolectric.setupContentProvider(AttachFileTest.PickedFiles::class.java, "messenger.retry.files")
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(picked, file.inputStream())
        val app = openChat(chat)
        app.waitForView<View>(R.id.attachButton).performClick()
        app.tap("Файл")
        val picker = app.waitFor("the document picker") { shadowOf(app.activity).nextStartedActivityForResult }
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, picked) })
        app.waitFor("the file in the composer") { app.withText(name) }

        // No S3 answers at the address while the message goes: its file cannot go up.
        val s3 = GlobalContext.get().get<S3Store>()
        val directUrl = runBlocking { s3.readCurrent().getValue("direct_url") }
        runBlocking { s3.update { it + ("direct_url" to "http://127.0.0.1:9/s3") } }
        val text = "Счёт к оплате " + System.nanoTime()
        try {
            app.type(R.id.inputView, text)
            app.activity.findViewById<View>(R.id.sendButton).performClick()
            app.waitFor("the message unsent in the list") { unsent(app, text) }
        } finally {
            runBlocking { s3.update { it + ("direct_url" to directUrl) } }
        }

        app.waitFor("message '$text'") { app.row(text) }.performClick()
        app.idle()
        app.tap(app.activity.getString(action))
        app.waitFor("the message with the file on the server") {
            app.idle()
            serverMessages(chatId).lastOrNull { it.optString("content") == text && it.getJSONArray("files").length() == 1 }
        }
    }

    /** The first row of the message [text] while the list shows it as failed to send (flag 32, no id yet). */
    private fun unsent(app: AppDriver, text: String): app.chat3.ChatRowItem? {
        app.idle()
        val adapter = app.activity.findViewById<RecyclerView>(R.id.list).adapter as com.mikepenz.fastadapter.FastAdapter<*>
        return (0 until adapter.itemCount).map { adapter.getItem(it) }.filterIsInstance<app.chat3.ChatRowItem>()
            .firstOrNull { it.task.message.content == text && it.task.message.id == -1L && it.flags and 32 != 0 }
    }
}
