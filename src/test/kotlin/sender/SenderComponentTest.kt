package sender

import app.chat.MessageSender
import co.quateto.gap.AppDriver
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.model.chat.ChatParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import messenger.ReplyMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import cache.CacheFactory
import com.belbero.model.message.Message
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The composer's send path: what is typed reaches the server through the send queue. */
@RunWith(RobolectricTestRunner::class)
class SenderComponentTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    /** The messages of the chat as the stand-in holds them, read as the seeded admin. */
    private fun serverMessages(chatId: Long): List<JSONObject> {
        val body = apiCall("GET", "messages?chat_id=$chatId&per=100").second
        val list = JSONArray(body)
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    @Test
    fun aTypedTextAndAReplyToItReachTheServer() {
        val app = AppDriver()
        // The chat screen's module (messenger.linkifyModules) is not loaded yet: the send queue and
        // the message cache are registered here as that module does, the queue created at once
        // (createdAtStart) so it listens before anything is sent.
        loadKoinModules(module {
            single { MessageSender() }
            single(named<Message>()) { CacheFactory.create(Message::class, 600L, 400L) }
        })
        GlobalContext.get().get<MessageSender>()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        val composer = CommonSenderComponent()
        val scope = CoroutineScope(Dispatchers.Default)
        val text = "Проверка отправки " + UUID.randomUUID()

        composer.text.value = text
        runBlocking { composer.sendMessage(scope, 2, ChatParameters.PlainChat(2)).join() }
        assertEquals("", composer.text.value)
        val sent = app.waitFor("the message on the server") { serverMessages(2).lastOrNull { it.optString("content") == text } }

        composer.messageTask.value = ReplyMessage(sent.getLong("id"), emptyFlow(), text)
        composer.text.value = "Ответ: $text"
        runBlocking { composer.sendMessage(scope, 2, ChatParameters.PlainChat(2)).join() }
        val reply = app.waitFor("the reply on the server") { serverMessages(2).lastOrNull { it.optString("content") == "Ответ: $text" } }
        assertEquals(sent.getLong("id"), reply.getLong("parent_message_id"))
        assertTrue(composer.messageTask.value == null)
    }
}
