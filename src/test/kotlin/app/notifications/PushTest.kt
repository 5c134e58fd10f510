/*
 * Delivers data pushes straight to the app's messaging service and checks what the notification
 * manager shows: channels, one channel per category, and what tapping or acting on a notification
 * opens. Chat notifications are read under the tag "chats", with id 0 the summary and each chat
 * under its own chat id. Taps are played by handing a notification's saved content intent to the
 * activity as a new intent. The file-level pushTokens reads a user's push registrations back from
 * the server.
 */
package app.notifications

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.cloudservices.play.MessagingService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes delivered as the platform does, to the app's messaging service; what they post. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Returns the receiver so a test can sign in in the same expression that builds the driver.
     */
    private fun AppDriver.signedIn(email: String, password: String): AppDriver {
        signIn(email, password)
        waitFor("main", 20_000) { activity.topScreen as? app.main.MainController }
        return this
    }

    private val AppDriver.notifications get() = activity.getSystemService(NotificationManager::class.java)

    /** Hands [data] to the app's FirebaseMessagingService, as Firebase does for a data push. */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundleOf(*data)))

    /**
     * Finds a notification by its EXTRA_TEXT and gives null until one is posted, so waitFor keeps
     * polling.
     */
    private fun AppDriver.posted(text: String): Notification? =
        shadowOf(notifications).allNotifications.firstOrNull { it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString() == text }

    @Test
    fun channelsAreCreatedAtStart() {
        val app = AppDriver()
        // Waits until at least eight channels exist, matching the eight ids checked next.
        val channels = app.waitFor("channels") { app.notifications.notificationChannels.takeIf { it.size >= 8 } }.map { it.id }
        assertTrue(channels.containsAll(listOf("CHAT_CHANNEL_2", "INFO_CHANNEL_2", "CALLS_CHANNEL_2", "TASK_CHANNEL",
            "EMAIL_CHANNEL", "PAYMENT_CHANNEL", "ABANDONED_DEAL_CHANNEL", "INBOX_CHANNEL")))
    }

    @Test
    fun eachCategoryPostsItsNotificationOnItsChannel() {
        val app = AppDriver().signedIn("dmitry@romashka.test", "dmitry123")
        val expected = mapOf(
            "TASK_INFO" to "TASK_CHANNEL", "EMAIL_RECEIVED" to "EMAIL_CHANNEL", "INCOMING_CALL" to "CALLS_CHANNEL_2",
            "PAYMENT_FAILED" to "PAYMENT_CHANNEL", "ABANDONED_DEAL" to "ABANDONED_DEAL_CHANNEL",
            "INBOX_REMINDER" to "INBOX_CHANNEL", "INFO" to "INFO_CHANNEL_2", "NEW_MESSAGE" to "CHAT_CHANNEL_2",
        )
        // Every push carries the union of fields the categories read, and each gets its own text
        // so posted can tell them apart.
        for (category in expected.keys) {
            push("category" to category, "title" to "Заголовок", "text" to "Текст $category", "task_id" to "6000",
                "link_url" to "quateto://task/6000", "email_id" to "6001", "deal_id" to "6002", "inbox_id" to "6003",
                "chat_id" to "1", "chat_name" to "Общий чат", "sender" to "Мария", "sender_id" to "2")
        }
        // Pushes are sent first and waited on afterwards; the category is the assertion message,
        // naming the one whose channel differs.
        for ((category, channel) in expected) {
            val notification = app.waitFor(category) { app.posted("Текст $category") }
            assertEquals(category, channel, notification.channelId)
        }
    }

    @Test
    fun tappingAMissedCallNotificationOpensTheLeadsTab() {
        val app = AppDriver().signedIn("dmitry@romashka.test", "dmitry123")
        // A missed call is found by its title, which is the pushed phone number.
        push("category" to "MISSED_CALL", "phone" to "+7 900 600-00-01", "tracking" to "Сайт")
        val notification = app.waitFor("posted") {
            shadowOf(app.notifications).allNotifications.firstOrNull {
                it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() == "+7 900 600-00-01"
            }
        }
        // The tap: the system starts the content intent; MainActivity (singleTask) gets it as a new intent.
        val intent = shadowOf(notification.contentIntent).savedIntent
        // MainActivity receives the tap's intent here.
        app.newIntent(intent)
        // Looks through every child router's backstack for a LeadsHostScreen whose view is shown,
        // not only present.
        app.waitFor("leads tab") {
            (app.activity.topScreen as? app.main.MainController)?.childRouters?.flatMap { it.backstack }
                ?.firstOrNull { it.controller is leads.LeadsHostScreen && it.controller.view?.isShown == true }
        }
    }

    @Test
    fun aReadEventCancelsItsChatsNotificationAndTheLastOneTheSummary() {
        val app = AppDriver().signedIn("dmitry@romashka.test", "dmitry123")
        val shadow = shadowOf(app.notifications)
        for (chat in listOf("1", "2")) {
            push("category" to "NEW_MESSAGE", "text" to "Сообщение в чат $chat", "chat_id" to chat,
                "chat_name" to "Чат $chat", "sender" to "Мария", "sender_id" to "2")
        }
        // Waits for the summary (id 0) together with chat 2's notification, the later of the two
        // chats pushed.
        app.waitFor("both chats and the summary") { shadow.getNotification("chats", 0)?.takeIf { shadow.getNotification("chats", 2) != null } }

        // Reading chat 1 must cancel only its notification; the summary stays while chat 2's
        // remains and goes with the last one.
        push("category" to "CHAT_READ", "chat_id" to "1")
        app.waitFor("chat 1 cancelled") { if (shadow.getNotification("chats", 1) == null) true else null }
        push("category" to "CHAT_READ", "chat_id" to "2")
        app.waitFor("chat 2 and the summary cancelled") {
            if (shadow.getNotification("chats", 2) == null && shadow.getNotification("chats", 0) == null) true else null
        }
    }

    @Test
    fun markAsReadFromAChatNotificationDismissesIt() {
        val app = AppDriver().signedIn("dmitry@romashka.test", "dmitry123")
        push("category" to "NEW_MESSAGE", "text" to "Прочитай меня", "chat_id" to "1", "chat_name" to "Общий чат",
            "sender" to "Мария", "sender_id" to "2")
        val shadow = shadowOf(app.notifications)
        val notification = app.waitFor("posted") { shadow.getNotification("chats", 1) }
        // The action without remote inputs is taken as mark-as-read, the one with them being the
        // inline reply.
        notification.actions.first { it.remoteInputs == null }.actionIntent.send()
        app.waitFor("dismissed") { if (shadow.getNotification("chats", 1) == null) true else null }
    }

    @Test
    fun thePushTokenIsRegisteredAfterSignIn() {
        val app = AppDriver().signedIn("olga@romashka.test", "olga123")
        val token = FirebaseMessaging.getInstance().token.result
        // Polls until the server lists the token among the signed-in user's push registrations.
        app.waitFor("registered") { if (token in pushTokens("olga")) true else null }
    }

    @Test
    fun aFailedPaymentOpensTheBillingPage() {
        val app = AppDriver().signedIn("admin@romashka.test", "admin123")
        push("category" to "PAYMENT_FAILED", "title" to "Оплата", "text" to "Платёж не прошёл")
        // The tap on the payment notification, played through its content intent.
        app.newIntent(shadowOf(app.waitFor("posted") { app.posted("Платёж не прошёл") }.contentIntent).savedIntent)
        // The billing page is opened as another activity, seen through the data of the next
        // started intent.
        val page = app.waitFor("the billing page") { shadowOf(app.activity).nextStartedActivity?.data }
        // The expected address is the base_url resource followed by "/billing".
        assertEquals(app.activity.getString(R.string.base_url) + "/billing", page.toString())
    }

    @Test
    fun anIncomingCallWithoutAClientOpensANewClientWithItsPhone() {
        val app = AppDriver().signedIn("dmitry@romashka.test", "dmitry123")
        push("category" to "INCOMING_CALL", "title" to "Входящий звонок", "text" to "Звонит +79006000002", "phone" to "+79006000002")
        app.newIntent(shadowOf(app.waitFor("posted") { app.posted("Звонит +79006000002") }.contentIntent).savedIntent)
        app.waitFor("the new client's form") { app.activity.topScreen as? client.screen.ClientScreen }
        // Matches only the digits' ending, so a formatted phone field still matches.
        app.waitFor("its phone") { app.views().firstOrNull { it is android.widget.EditText && it.isShown && it.text.filter(Char::isDigit).endsWith("9006000002") } }
    }
}

/** The push tokens of [user]'s push registrations on the server. */
internal fun pushTokens(user: String): List<String> {
    val list = api("GET", "push_registrations", user = user).getJSONArray("data")
    return (0 until list.length()).map { list.getJSONObject(it).optString("push_token") }
}
