package app.chat.search

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.chat.search2.ChatSearchScreen
import co.quateto.gap.R
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import messenger.ChatScreen
import messenger.openChat
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** In-chat search: from the chat's info item, found messages, back at the one tapped. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ChatSearchTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aFoundMessageTappedScrollsTheChatToIt() {
        val app = openChat("Планёрка отдела")
        app.waitFor("the newest messages") { app.withText("Пункт повестки номер 40") }
        val target = "Бюджет на квартал согласован"
        // The found message is further up than the chat shows at first
        org.junit.Assert.assertNull(app.withText(target))
        app.waitFor("the info item") { app.activity.findViewById<View>(R.id.action_chat_info)?.takeIf { it.isShown } }.performClick()
        app.waitFor("search screen") { app.activity.topScreen as? ChatSearchScreen }

        // The links tab finds only the message with a link
        app.type(R.id.search_input, "планёрки")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        app.tap("Ссылки")
        app.waitFor("the link found") { app.withText("Регламент планёрки: https://wiki.romashka.test/planning") }

        app.tap("Все")
        app.type(R.id.search_input, "Бюджет")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // The user's finger puts the window in touch mode, as the system tells the window. Out of it (where
        // performClick leaves a test) the search's closing hands focus to a chat row, and the list scrolls
        // to that row instead of the found message whenever the two meet.
        app.activity.window.decorView.viewRootImpl.touchModeChanged(true)
        app.tapRow(target, nested = true)

        val chat = app.waitFor("back in the chat") { app.activity.topScreen as? ChatScreen }
        val list = chat.view!!.findViewById<RecyclerView>(R.id.list)
        app.waitFor("the found message in the chat") {
            app.views(list).firstOrNull { it is android.widget.TextView && it.isShown && it.text.toString() == target }
        }
    }
}
