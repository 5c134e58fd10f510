package app.notifications

import android.app.NotificationManager
import androidx.core.os.bundleOf
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.cloudservices.play.MessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A chat read on another device of the same user: the socket's read event cancels the chat's notifications. */
@RunWith(RobolectricTestRunner::class)
class ChatReadSocketTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aReadFromAnotherDeviceCancelsTheChatsNotification() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        val shadow = shadowOf(app.activity.getSystemService(NotificationManager::class.java))

        // Chat 3 (admin and maria) is read to its end already, so marking it read changes no other test's data.
        Robolectric.buildService(MessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf("category" to "NEW_MESSAGE", "text" to "Привет", "chat_id" to "3",
                "chat_name" to "Мария", "sender" to "Мария", "sender_id" to "2")))
        app.waitFor("posted") { shadow.getNotification("chats", 3) }

        api("PUT", "chats/3/read", "{}")
        app.waitFor("cancelled", 20_000) { if (shadow.getNotification("chats", 3) == null) true else null }
    }
}
