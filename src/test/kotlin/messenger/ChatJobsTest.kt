package messenger

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.google.android.material.button.MaterialButton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The chat screen's jobs past opening and sending, against the stand-in: the message actions (reply,
 * edit, delete), a message of another user coming through the socket, the note banner, and typing,
 * online and the mention/hashtag suggestions.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatJobsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private val http = OkHttpClient()

    private fun token(email: String, password: String): String = JSONObject(
        http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
            .post("""{"user":{"email":"$email","password":"$password"}}""".toRequestBody("application/json".toMediaType())).build())
            .execute().body!!.string()
    ).getString("jwt")

    /** The messages of [chatId] on the server. */
    private fun messages(chatId: Long): List<JSONObject> =
        JSONArray(apiCall("GET", "messages?chat_id=$chatId&per=50").second).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    private fun AppDriver.send(text: String) {
        type(R.id.inputView, text)
        activity.findViewById<View>(R.id.sendButton).performClick()
        idle()
    }

    /** Types [text] into the input and lets the suggestions' 250 ms settling time pass on the main clock. */
    private fun AppDriver.typeSuggesting(text: String) {
        type(R.id.inputView, text)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
    }

    private fun AppDriver.input(): EditText = views(waitForView(R.id.inputView)).filterIsInstance<EditText>().first()

    @Test
    fun replyEditAndDeleteGoThroughTheMessageActions() {
        val app = openChat("Согласование поставки")

        app.messageAction("Когда ждать машину со склада?", "Ответить")
        app.waitFor("the reply preview") { app.activity.findViewById<View>(R.id.actionView).takeIf { it.isShown } }
        val reply = "Завтра утром " + System.nanoTime()
        app.send(reply)
        val sent = app.waitFor("the reply on the server") { messages(34000).firstOrNull { it.optString("content") == reply } }
        assertEquals(34000L, sent.optLong("parent_message_id"))

        // The list swaps the unsent copy (id -1) for the stored message once the socket's event
        // brings it; the actions are taken on the stored one.
        app.waitFor("the reply stored in the list") {
            app.row(reply)?.let { row -> com.mikepenz.fastadapter.FastAdapter.getHolderAdapterItem<com.mikepenz.fastadapter.IItem<*>>(app.activity.findViewById<RecyclerView>(R.id.list).getChildViewHolder(row)) }
                ?.let { it as? app.chat3.ChatRowItem }?.takeIf { it.task.message.id == sent.getLong("id") }
        }
        app.messageAction(reply, "Редактировать")
        app.waitFor("the text to edit in the input") { app.input().text.toString().takeIf { it == reply } }
        val edited = "Послезавтра " + System.nanoTime()
        app.send(edited)
        app.waitFor("the edit on the server") { messages(34000).firstOrNull { it.optLong("id") == sent.getLong("id") && it.optString("content") == edited } }
        app.waitFor("the edit in the list") { app.row(edited) }
        // The edit shows as sending (flag 2 on its first row: only forward and cancel) until the socket's update brings it stored.
        app.waitFor("the edit stored in the list") {
            val adapter = app.activity.findViewById<RecyclerView>(R.id.list).adapter as com.mikepenz.fastadapter.FastAdapter<*>
            (0 until adapter.itemCount).map { adapter.getItem(it) }.filterIsInstance<app.chat3.ChatRowItem>()
                .filter { it.task.message.content == edited }.takeIf { rows -> rows.isNotEmpty() && rows.none { it.flags and 2 != 0 } }
        }

        app.messageAction(edited, "Удалить")
        app.waitFor("the message gone from the server") { messages(34000).none { it.optLong("id") == sent.getLong("id") }.takeIf { it } }
        app.waitFor("the message gone from the list") { (app.row(edited) == null).takeIf { it } }
    }

    /** A chat's only message, deleted through its actions, leaves the list. */
    @Test
    fun theOnlyMessageOfAChatIsDeleted() {
        val name = "Один вопрос " + System.nanoTime()
        val chatId = api("POST", "chats", """{"chat":{"name":"$name","member_ids":[2]}}""").getJSONObject("data").getLong("id")
        val text = "Удалю это " + System.nanoTime()
        api("POST", "messages?chat_id=$chatId", """{"message":{"content":"$text"}}""")
        val app = openChat(name)
        app.messageAction(text, "Удалить")
        app.waitFor("the message gone from the server") { messages(chatId).none { it.optString("content") == text }.takeIf { it } }
        app.waitFor("the message gone from the list") { (app.row(text) == null).takeIf { it } }
        api("DELETE", "chats/$chatId")
    }

    @Test
    fun aMessageOfAnotherUserAppearsInTheOpenChat() {
        val app = openChat("Согласование поставки")
        app.waitFor("messages") { app.row("Когда ждать машину со склада?") }
        val text = "Машина вышла " + System.nanoTime()
        apiCall("POST", "messages?chat_id=34000", """{"message":{"content":"$text"}}""", "maria")
        app.waitFor("the message in the list") { app.row(text) }
    }

    /** In a chat with no message yet, the first message another member posts shows in the open chat. */
    @Test
    fun aFirstMessageAppearsInAnOpenEmptyChat() {
        val name = "Пустой чат " + System.nanoTime()
        val chatId = api("POST", "chats", """{"chat":{"name":"$name","member_ids":[1]}}""", "maria").getJSONObject("data").getLong("id")
        val app = openChat(name)
        // The spinner goes once the chat's (empty) first page is shown.
        app.waitFor("the empty chat loaded") { (app.activity.topScreen as ChatScreen).view?.findViewById<View>(R.id.progress)?.takeIf { !it.isShown } }
        val text = "Первое сообщение " + System.nanoTime()
        apiCall("POST", "messages?chat_id=$chatId", """{"message":{"content":"$text"}}""", "maria")
        app.waitFor("the message in the list") { app.row(text) }
    }

    @Test
    fun theNoteShowsAsABannerIsEditedAndHidden() {
        val app = openChat("Дежурства")
        app.waitFor("the note banner") { app.withText("Дежурный в субботу: Ольга.") }

        // The note button beside the input opens the note's editor; what it saves shows in the banner.
        val input = app.waitForView<View>(R.id.inputView)
        app.waitFor("the note button") {
            app.views(input).filterIsInstance<MaterialButton>().firstOrNull { it.isShown && shadowOf(it.icon).createdFromResId == R.drawable.ic_note }
        }.performClick()
        app.waitFor("the note editor") { app.activity.topScreen as? app.note.screen.NoteEditFragment }
        val editing = app.activity.getString(R.string.note_is_editing)
        app.waitFor("note loaded") { app.waitForView<androidx.appcompat.widget.Toolbar>(R.id.toolbar).subtitle?.takeIf { it.toString() != editing } }
        val text = "Дежурный в воскресенье: Мария " + System.nanoTime()
        app.type(R.id.content, text)
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("back in the chat") { app.activity.topScreen as? ChatScreen }
        app.waitFor("the note on the server") { api("GET", "chats/34001/note").getJSONObject("data").getString("content").takeIf { it == text } }
        app.waitFor("the new note in the banner") { app.withText(text) }

        // Earlier tests' apps keep their sockets in this JVM: a late copy of the note's update shows the
        // note again, so the close is tapped again while the banner shows.
        app.waitFor("the banner hidden") {
            if (app.activity.findViewById<View>(R.id.banner).isShown) app.activity.findViewById<View>(R.id.banner_action).performClick()
            (!app.activity.findViewById<View>(R.id.banner).isShown).takeIf { it }
        }
    }

    @Test
    fun typingOnlineAndMentionSuggestionsShowInTheChat() {
        val app = openChat("Дежурства")
        val subtitle = { app.views(app.waitForView(R.id.clickToolbar)).filterIsInstance<TextView>().map { it.text.toString() } }
        app.waitFor("the members in the subtitle") { subtitle().firstOrNull { it.startsWith("3 ") } }

        // Maria comes online and types in the chat: her socket goes to the chat's room.
        val room = "/chat/34001hT34001"
        val socket = http.newWebSocket(
            Request.Builder().url("ws://127.0.0.1:8080/socket.io/?EIO=3&transport=websocket&token=" + token("maria@romashka.test", "maria123")).build(),
            object : WebSocketListener() {})
        try {
            socket.send("""42["subscribe","$room"]""")
            app.waitFor("Maria online in the subtitle") { subtitle().firstOrNull { it.contains(app.activity.getString(R.string.online_members, 2)) } }
            var sentAt = 0L
            app.waitFor("Maria typing in the subtitle") {
                if (System.currentTimeMillis() - sentAt > 1000) {
                    socket.send("""42["typing",{"roomName":"$room","user_name":"Мария"}]""")
                    sentAt = System.currentTimeMillis()
                }
                subtitle().firstOrNull { it.contains("Мария") }
            }
        } finally {
            socket.close(1000, null)
        }

        // "@" brings the members to mention; a chosen one goes into the input.
        app.typeSuggesting("@iva")
        app.tapRow("@ivanova", nested = true)
        app.waitFor("the mention in the input") { app.input().text.toString().takeIf { it.startsWith("@ivanova") } }
    }

    @Test
    fun hashtagSuggestsTheStagesOfADealsFunnel() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("kanban", 20_000) { app.activity.topScreen as? app.main.MainController }
        app.waitFor("a deal of the first stage") { app.withText("Поставка оборудования") ?: app.scrollLists("Поставка оборудования") }
            .let { row -> generateSequence(row) { it.parent as? View }.first { it.isClickable }.performClick() }
        app.waitFor("the deal's chat") { app.activity.topScreen as? ChatScreen }
        // A deal's chat opens from the kanban (the chats tab lists discussions), with its note.
        app.waitFor("the deal's note banner") { app.withText("Нужны 2 ноутбука и настройка CRM.") }
        app.typeSuggesting("#")
        app.tapRow("#Переговоры", nested = true)
        app.waitFor("the stage in the input") { app.input().text.toString().takeIf { it.startsWith("#talks") } }
    }
}
