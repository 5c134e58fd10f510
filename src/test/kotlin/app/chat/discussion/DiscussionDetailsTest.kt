package app.chat.discussion

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.garsator.UserGarsaTorScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import messenger.openChat
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Discussion details, from the chat's details item: the title saved on the
 * server, a member made admin and another removed from the long-press sheet, the members of a
 * group tag and the tag taken out of the discussion.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DiscussionDetailsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun titleAdminAndTagMembersFromTheDetails() {
        val app = openChat("Совет директоров")
        app.waitFor("the details item") { app.activity.findViewById<View>(R.id.action_chat_details)?.takeIf { it.isShown } }.performClick()
        app.waitFor("details screen") { app.activity.topScreen as? DiscussionDetailsScreen }
        app.waitFor("the title") { app.withText("Совет директоров") }

        val title = "Совет директоров " + System.nanoTime() % 10000
        app.type(R.id.inputView, title)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        app.waitFor("the title on the server") { chat().takeIf { it.getString("name") == title } }

        // A member's long press: make one an admin, remove another
        app.longPressRow("Мария Иванова")
        app.tap("Сделать администратором")
        app.waitFor("the admin on the server") { chat().ids("manager_ids").takeIf { 2L in it } }
        app.longPressRow("Сергей Волков")
        app.tap("Исключить")
        app.waitFor("the member off the server") { chat().ids("member_ids").takeIf { 5L !in it } }
        app.waitFor("the member off the list") { app.withText("Сергей Волков")?.let { null } ?: Unit }

        // The group tag's sheet opens its members
        app.tapRow("Отдел продаж", nested = true)
        app.tap("Участники тега")
        app.waitFor("tag members screen") { app.activity.topScreen as? UserGarsaTorScreen }
        app.waitFor("a member of the tag") { app.withText("Дмитрий Кузнецов") }

        // Back in the details, the tag's sheet takes the tag out of the discussion
        app.activity.router!!.handleBack()
        app.waitFor("details again") { app.activity.topScreen as? DiscussionDetailsScreen }
        app.tapRow("Отдел продаж", nested = true)
        app.tap("Удалить тег из обсуждения")
        app.waitFor("the tag off the server") { chat().ids("group_tag_ids").takeIf { 1L !in it } }
    }

    @Test
    fun theMembersShowAfterOpeningTheDiscussionReadIt() {
        // Мария has the discussion unread: opening it reads it, and the read's socket event evicts the cached chat.
        val app = openChat("Совет директоров", user = "maria")
        val chats = org.koin.core.context.GlobalContext.get().get<app.chat2.ChatRepository>()
        app.waitFor("the read chat evicted") { if (chats.getCachedChat(31100L) == null) true else null }
        app.waitFor("the details item") { app.activity.findViewById<View>(R.id.action_chat_details)?.takeIf { it.isShown } }.performClick()
        app.waitFor("a member in the details") { app.withText("Дмитрий Кузнецов") }
    }

    private fun AppDriver.longPressRow(text: String) {
        var row: View = waitFor("the row '$text'") { withText(text) }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performLongClick()
        idle()
    }

    private fun JSONObject.ids(key: String): List<Long> =
        optJSONArray(key)!!.let { ids -> (0 until ids.length()).map { ids.getLong(it) } }

    /** Chat 31100 as the stand-in holds it. */
    private fun chat(): JSONObject = api("GET", "chats/31100").getJSONObject("data")
}
