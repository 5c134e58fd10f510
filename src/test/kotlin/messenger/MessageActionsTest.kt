package messenger

import android.app.AlertDialog
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The message actions past reply, edit, delete and important, from a message of the chat
 * "Действия с сообщениями" (seed 97000): react through the emoji picker, copy, forward into another
 * chat, create a task from the message, and open a message's thread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MessageActionsTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    private val text = "Проверить остатки на складе"

    /** The messages of [chatId] on the server (a bare list, which [api] does not read). */
    private fun messages(chatId: Long): List<JSONObject> {
        val http = OkHttpClient()
        val token = JSONObject(http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
            .post("""{"user":{"email":"admin@romashka.test","password":"admin123"}}""".toRequestBody("application/json".toMediaType())).build())
            .execute().body!!.string()).getString("jwt")
        return JSONArray(http.newCall(Request.Builder().url("http://127.0.0.1:8080/api/v3/messages?chat_id=$chatId&per=50")
            .header("Authorization", "Bearer $token").build()).execute().body!!.string())
            .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
    }

    /** Signs in as admin and opens the chat [name] from the chats tab. */
    private fun openChat(name: String = "Действия с сообщениями"): AppDriver {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_discussions).performClick()
        app.idle()
        app.tapRow(name, nested = true)
        app.waitFor("chat screen") { app.activity.topScreen as? ChatScreen }
        return app
    }

    /** The row of the chat's message list that shows [text], or null. */
    private fun AppDriver.row(text: String): View? {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.list) ?: return null
        var view: View = views(list).firstOrNull { it is TextView && it.isShown && it.text.toString().contains(text) } ?: return null
        while (view.parent !== list) view = view.parent as View
        return view
    }

    /** Taps the message showing [text] and, in its actions sheet, [action]. */
    private fun AppDriver.messageAction(text: String, action: String) {
        waitFor("message '$text'") { row(text) }.performClick()
        idle()
        tap(action)
    }

    @Test
    fun aReactionPickedInTheEmojiPickerIsStoredAndShown() {
        val app = openChat()
        app.messageAction(text, "Добавить реакцию")
        val picker = app.waitFor("emoji picker") { app.activity.topScreen as? emoji.EmojiScreen }
        val emoji = app.waitFor("an emoji") { app.views(picker.view!!).filterIsInstance<TextView>().firstOrNull { it.isShown && it.parent is RecyclerView } }
        val code = emoji.text.toString()
        emoji.performClick()
        app.waitFor("back in the chat") { app.activity.topScreen as? ChatScreen }
        app.waitFor("the reaction on the server") {
            api("GET", "messages/97000").getJSONArray("reactions").let { r ->
                (0 until r.length()).map { r.getJSONObject(it) }.firstOrNull { it.getString("code") == code && it.getLong("user_id") == 1L }
            }
        }
        app.waitFor("the reaction on the message") { app.withText("$code 1") }
    }

    @Test
    fun aLongPressCopiesTheText() {
        val app = openChat()
        val before = ShadowDialog.getLatestDialog()
        app.waitFor("message") { app.row(text) }.performLongClick()
        app.idle()
        val menu = app.waitFor("menu") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it !== before && it.isShowing } }
        menu.listView.performItemClick(null, 0, 0L)
        app.idle()
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aForwardedMessageIsSentToTheChosenChat() {
        val app = openChat()
        app.messageAction(text, "Переслать")
        val share = app.waitFor("chat picker") { app.activity.topScreen as? app.di4.ShareScreen }
        app.tapRow("Пересылка hB", nested = true)
        app.waitFor("send button") {
            app.views(share.view!!).filterIsInstance<FloatingActionButton>().lastOrNull()?.takeIf { it.isShown }
        }.performClick()
        app.waitFor("the chosen chat") { (app.activity.topScreen as? ChatScreen)?.takeIf { ChatScreen.getChatId(it) == 97001L } }
        app.waitFor("the text in the input") { app.views().filterIsInstance<android.widget.EditText>().firstOrNull { it.text.toString() == text } }
        app.activity.findViewById<View>(R.id.sendButton).performClick()
        app.idle()
        app.waitFor("the message in the chat on the server") { messages(97001).firstOrNull { it.getString("content") == text } }
    }

    @Test
    fun aTaskCreatedFromAMessageIsLinkedToItsChat() {
        val app = openChat()
        app.messageAction(text, "Создать задачу")
        app.waitFor("task form") { app.activity.topScreen as? app.task2.TaskCreateScreen }
        app.waitFor("the message's text in the form") { app.views().filterIsInstance<android.widget.EditText>().firstOrNull { it.text.toString() == text } }
        app.tap("Создать задачу")
        val screen = app.waitFor("new task opened") { app.activity.topScreen as? app.tasks.screen.TaskScreen }
        val task = api("GET", "tasks/${screen.args.getLong("TASK_ID")}")
        assertEquals(text, task.getString("content"))
        assertEquals(97000L, task.getLong("chat_id"))
    }

    @Test
    fun theThreadLabelOfAMessageOpensItsThread() {
        val app = openChat()
        app.waitFor("message") { app.row("Обсудим остатки в треде") }
        fun label() = app.views().filterIsInstance<TextView>().firstOrNull { it.isShown && it.tag == "thread" }
        app.waitFor("thread label") { label() }
        // The label opens the thread once the thread's chat has come from the server; until then a tap does nothing.
        app.waitFor("the thread chat") {
            val top = app.activity.topScreen as? ChatScreen
            if (top != null && ChatScreen.getChatId(top) == 97000L) null.also { label()?.performClick() }
            else top?.takeIf { ChatScreen.getChatId(it) == 97003L }
        }
        app.waitFor("the thread's message") { app.row("Остатков хватит до пятницы") }
    }
}
