package app.threads

import android.view.View
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Threads, opened from the profile's threads row: unread threads first, then read ones; a thread row opens its thread. */
@RunWith(RobolectricTestRunner::class)
class ThreadsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Opens the threads as a user who has thread 21001 unread, and waits until showing it marked it read: the read's socket event takes its chat out of the cache. */
    private fun threadsAfterTheRead(email: String, password: String): AppDriver {
        val app = AppDriver()
        app.signIn(email, password)
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tapRow(app.activity.getString(R.string.profile_section_threads), nested = true)
        app.waitFor("threads") { app.activity.topScreen as? ThreadsScreen }
        app.waitFor("unread header") { app.withText(app.activity.getString(R.string.header_unread_threads)) }
        app.waitFor("read header") { app.withText(app.activity.getString(R.string.header_read_threads)) }
        app.waitFor("unread thread") { app.withText("Сроки запуска сдвигаем на неделю") }
        app.waitFor("read thread") { app.withText("Цифры в отчёте сверены") }
        val chats = org.koin.core.context.GlobalContext.get().get<app.chat2.ChatRepository>()
        app.waitFor("the read thread's chat evicted") { if (chats.getCachedChat(21001L) == null) true else null }
        return app
    }

    @Test
    fun unreadAndReadThreadsAreListedAndOneOpens() {
        val app = threadsAfterTheRead("admin@romashka.test", "admin123")
        // The unread thread's row opens that thread's chat (21001, under the message of chat 21000)
        app.tapRow("Сроки запуска сдвигаем на неделю", nested = true)
        val thread = app.waitFor("the thread") { app.activity.topScreen as? messenger.ChatScreen }
        org.junit.Assert.assertEquals(21001L, messenger.ChatScreen.getChatId(thread))
    }

    @Test
    fun theThreadsOwnMessageRowOpensItsChatOnceTheReadEvictedIt() {
        val app = threadsAfterTheRead("dmitry@romashka.test", "dmitry123")
        // The thread's first row is its message in chat 21000; the thread (21001) names its chat
        app.tapRow("Готовим план запуска", nested = true)
        val thread = app.waitFor("the thread") { app.activity.topScreen as? messenger.ChatScreen }
        org.junit.Assert.assertEquals(21001L, messenger.ChatScreen.getChatId(thread))
    }
}
