/*
 * Creates a funnel with user_ids [2] and one stage, opens its settings through its row's actions
 * in the funnels sheet, and enters the members list. A long press on a member's row followed by
 * the kick action must drop id 2 on the server. The add button then opens a selectable user list,
 * where a long press and the done button must add id 4. The members helper reads the funnel's user
 * ids from the API on each call, so every wait polls the server's current state.
 */
package funnel.screen

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.items2.UserItem
import assigned.SelectableUserItem
import assigned.row
import assigned.tapAssignedRow
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signInAtKanban
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A funnel's members, opened from its settings: one removed and one added, both on the server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class FunnelMembersTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Maps the data array to user ids. Only membership is tested against the result, never order.
     */
    private fun members(funnelId: Long) = api("GET", "funnels/$funnelId/users").getJSONArray("data")
        .let { users -> (0 until users.length()).map { users.getJSONObject(it).getLong("id") } }

    @Test
    fun settingsMembersRowRemovesAndAddsMembers() {
        val name = "Участники " + System.nanoTime()
        val id = api("POST", "funnels", """{"funnel":{"name":"$name","user_ids":[2],"stage_names":["Этап"]}}""").getLong("id")
        val app = AppDriver()
        app.signInAtKanban()
        app.waitFor("funnel switcher") { app.activity.findViewById<View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
        val list = app.waitFor("funnels list") { app.activity.findViewById<RecyclerView>(R.id.funnelsList) }
        val title = app.waitFor("funnel in the sheet") { app.views(list).firstOrNull { it is TextView && it.isShown && it.text.toString() == name } }
        // Walks up from the title to the list's direct child. That way the actions button clicked
        // belongs to this funnel's row and not to another row.
        generateSequence(title) { it.parent as? View }.first { it.parent == list }.findViewById<View>(R.id.actions).performClick()
        app.tap(app.activity.getString(R.string.funnel_action_edit))
        app.waitFor("funnel settings") { app.activity.topScreen as? FunnelScreen }

        app.tapAssignedRow("the members row")
        val members = app.activity.getString(R.string.label_assigned_screen_funnel)
        app.waitFor("the funnel's members") { app.withText(members) }

        // Long-presses the member's row in the members list, then taps the kick action by its
        // label.
        app.row("Мария Иванова", UserItem.UserItemHolder::class.java).performLongClick()
        app.idle()
        app.tap(app.activity.getString(R.string.kick_user))
        app.waitFor("Мария removed on the server") { members(id).takeIf { 2L !in it } }

        app.waitFor("the add button") { app.views().firstOrNull { it.id == R.id.add && it.isShown } }.performClick()
        app.idle()
        // On the picker the same person is shown as a SelectableUserItem row, so the holder class
        // differs from the one in the members list.
        app.row("Ольга Попова", SelectableUserItem.Holder::class.java).performLongClick()
        app.idle()
        app.waitFor("the done button") { app.views().firstOrNull { it.id == R.id.d && it.isShown } }.performClick()
        app.waitFor("Ольга added on the server") { members(id).takeIf { 4L in it } }
        // Waits for the members header to be shown again before the added person's row is looked
        // up in the members list.
        app.waitFor("back on the members") { app.withText(members)?.takeIf { it.isShown } }
        app.row("Ольга Попова", UserItem.UserItemHolder::class.java)
        api("DELETE", "funnels/$id")
    }
}
