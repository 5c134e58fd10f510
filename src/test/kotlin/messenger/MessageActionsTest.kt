/*
 * Exercises the message actions on one seeded message, each test starting from a fresh AppDriver
 * that @After ends. Most tests open the actions sheet with messageAction; copy uses a long press
 * instead. Each then follows the screen the action leads to and checks the result on the server
 * through api or apiCall as well as in the UI. The server checks use message and chat ids 97000,
 * 97001 and 97003.
 */
package messenger

import android.app.AlertDialog
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.google.android.material.floatingactionbutton.FloatingActionButton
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
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Text of the seeded message every action starts from; row and messageAction find it by
     * substring.
     */
    private val text = "Проверить остатки на складе"

    /** The messages of [chatId] on the server. */
    private fun messages(chatId: Long): List<JSONObject> = JSONArray(apiCall("GET", "messages?chat_id=$chatId&per=50").second)
        .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    /**
     * Takes no argument, so the call with a name resolves to the top-level openChat, signing in as
     * admin.
     */
    private fun openChat(): AppDriver = openChat("Действия с сообщениями")

    @Test
    fun aReactionPickedInTheEmojiPickerIsStoredAndShown() {
        val app = openChat()
        app.messageAction(text, "Добавить реакцию")
        val picker = app.waitFor("emoji picker") { app.activity.topScreen as? emoji.EmojiScreen }
        // The first shown TextView directly inside a RecyclerView is taken as an emoji cell; its
        // text is the code later matched on the server.
        val emoji = app.waitFor("an emoji") { app.views(picker.view!!).filterIsInstance<TextView>().firstOrNull { it.isShown && it.parent is RecyclerView } }
        val code = emoji.text.toString()
        emoji.performClick()
        app.waitFor("back in the chat") { app.activity.topScreen as? ChatScreen }
        // Polls message 97000 until a reaction with that code from user 1, the admin openChat
        // signs in as, is stored.
        app.waitFor("the reaction on the server") {
            api("GET", "messages/97000").getJSONArray("reactions").let { r ->
                (0 until r.length()).map { r.getJSONObject(it) }.firstOrNull { it.getString("code") == code && it.getLong("user_id") == 1L }
            }
        }
        // The message shows a reaction as its code, a space and a count, so one reaction reads
        // "code 1".
        app.waitFor("the reaction on the message") { app.withText("$code 1") }
    }

    @Test
    fun aLongPressCopiesTheText() {
        val app = openChat()
        // Remembered so the wait below accepts only a dialog opened by this long press.
        val before = ShadowDialog.getLatestDialog()
        app.waitFor("message") { app.row(text) }.performLongClick()
        app.idle()
        val menu = app.waitFor("menu") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it !== before && it.isShowing } }
        // Clicks the menu's first item, which this test expects to copy; the clipboard must then
        // hold the message text.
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
            // The last shown FloatingActionButton of the picker is taken as its send button.
            app.views(share.view!!).filterIsInstance<FloatingActionButton>().lastOrNull()?.takeIf { it.isShown }
        }.performClick()
        // Forwarding lands in the chosen chat 97001 with the text already in the input; sending it
        // there is what stores it.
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
        // The id of the created task comes from the opened task screen's TASK_ID argument; the
        // server record must carry the message text and chat 97000.
        val task = api("GET", "tasks/${screen.args.getLong("TASK_ID")}")
        assertEquals(text, task.getString("content"))
        assertEquals(97000L, task.getLong("chat_id"))
    }

    @Test
    fun theThreadLabelOfAMessageOpensItsThread() {
        val app = openChat()
        app.waitFor("message") { app.row("Обсудим остатки в треде") }
        // The thread label is found by its "thread" tag, not by its text.
        fun label() = app.views().filterIsInstance<TextView>().firstOrNull { it.isShown && it.tag == "thread" }
        app.waitFor("thread label") { label() }
        // The label opens the thread once the thread's chat has come from the server; until then a tap does nothing.
        app.waitFor("the thread chat") {
            val top = app.activity.topScreen as? ChatScreen
            // While chat 97000 is still on top, every attempt taps the label again and returns
            // null to keep waiting; once chat 97003 is on top it is returned.
            if (top != null && ChatScreen.getChatId(top) == 97000L) null.also { label()?.performClick() }
            else top?.takeIf { ChatScreen.getChatId(it) == 97003L }
        }
        app.waitFor("the thread's message") { app.row("Остатков хватит до пятницы") }
    }
}
