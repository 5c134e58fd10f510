package app.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.os.bundleOf
import co.quateto.gap.AppDriver
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.cloudservices.play.MessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A chat's message notifications: grouped under the summary, answered inline, dismissed. */
@RunWith(RobolectricTestRunner::class)
class ChatNotificationActionsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private fun push(text: String) = Robolectric.buildService(MessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(bundleOf("category" to "NEW_MESSAGE", "text" to text, "chat_id" to "1",
            "chat_name" to "Общий чат", "sender" to "Мария", "sender_id" to "2")))

    private fun Notification.messages() =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(this)!!.messages.map { it.text.toString() }

    /** Chat 1's messages on the stand-in, read as dmitry. */
    private fun serverMessages(): List<String> {
        val list = JSONArray(apiCall("GET", "messages?chat_id=1&per=100", user = "dmitry").second)
        return (0 until list.length()).map { list.getJSONObject(it).optString("content") }
    }

    @Test
    fun twoMessagesAreGroupedAndAnInlineReplyReachesTheChatAndADismissClearsItsQueue() {
        val app = AppDriver()
        app.signIn("dmitry@romashka.test", "dmitry123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        val shadow = shadowOf(app.activity.getSystemService(NotificationManager::class.java))

        push("Первое")
        push("Второе")
        val summary = app.waitFor("summary") { shadow.getNotification("chats", 0) }
        val chat = app.waitFor("both messages") { shadow.getNotification("chats", 1)?.takeIf { it.messages().size == 2 } }
        assertEquals(setOf("Первое", "Второе"), chat.messages().toSet())
        assertEquals(summary.group, chat.group)

        // The inline reply: the system fills the typed text into the action's intent as RemoteInput results.
        val reply = "Ответ из уведомления ${System.nanoTime()}"
        val action = chat.actions.first { it.remoteInputs != null }
        val results = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("KEY_TEXT_REPLY").build()), results, bundleOf("KEY_TEXT_REPLY" to reply))
        action.actionIntent.send(app.activity, 0, results)
        app.waitFor("reply on the server", 20_000) { if (reply in serverMessages()) true else null }
        app.waitFor("read and dismissed") { if (shadow.getNotification("chats", 1) == null) true else null }
        // The reply also marked the chat read on the server, whose read event comes back over the socket and
        // cancels the chat's notifications once more: it is let in before the next message arrives.
        val settled = System.currentTimeMillis() + 1_500
        app.waitFor("the read event's turn") { if (System.currentTimeMillis() > settled) true else null }

        // A swipe-away runs the delete intent: the chat's queue is cleared, so the next message starts anew.
        push("Третье")
        app.waitFor("posted") { shadow.getNotification("chats", 1) }.deleteIntent.send()
        app.waitFor("dismissed") { if (shadow.getNotification("chats", 0) == null && shadow.getNotification("chats", 1) == null) true else null }
        push("Четвёртое")
        assertEquals(listOf("Четвёртое"), app.waitFor("new") { shadow.getNotification("chats", 1) }.messages())
    }
}
