/*
 * Runs a kanban deal's long-press actions against the server on a paid plan. longPressAction makes
 * a deal in stage 1, named uniquely for the test instance, and signs in at the kanban. It then
 * calls longPress, which scrolls the shown lists to the top and long-presses the deal's first
 * long-clickable view before tapping the chosen action. The pin, mute and archive test reuses
 * longPress on the same deal, so each step starts from the state the previous one left.
 */
package app.deals

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.paidPlan
import co.quateto.gap.signInAtKanban
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A kanban deal's long-press actions: moved to another stage; deleted once confirmed; pinned, muted, archived. */
@RunWith(RobolectricTestRunner::class)
class DealLongPressTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * JUnit makes a new instance for each test method, so every test gets its own name.
     */
    private val name = "Долгое нажатие " + System.nanoTime()

    /** Makes a deal in the first stage, long-presses it in the kanban and taps [action]; returns its id. */
    private fun AppDriver.longPressAction(action: Int): Long {
        paidPlan()
        val id = api("POST", "deals", """{"deal":{"name":"$name","stage_id":1}}""").getLong("id")
        signInAtKanban()
        longPress(action)
        return id
    }

    private fun AppDriver.longPress(action: Int) {
        // A deal pinned a moment ago has moved to the top of its stage.
        views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().filter { it.isShown }.forEach { it.scrollToPosition(0) }
        idle()
        // A muted deal's name ends in a bell
        val row = { views().firstOrNull { it is android.widget.TextView && it.isShown && it.text.startsWith(name) } }
        // When the row is not shown, scrollLists is asked to bring it into view and the row is
        // looked up again. The walk starts at the text view itself, so that view is used if it is
        // long-clickable. first throws when no view up the chain is.
        generateSequence(waitFor("deal") { row() ?: scrollLists(name).let { row() } }) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
        tap(activity.getString(action))
    }

    @Test
    fun nextStageMovesTheDealToThePickedStage() {
        val app = AppDriver()
        val id = app.longPressAction(R.string.chat_action_deal_next_stage)
        val dialog = app.waitFor("stage picker") { ShadowDialog.getLatestDialog() as? AlertDialog }
        // Picks position 1 of the stage list; the server check below expects stage id 2.
        dialog.listView.performItemClick(null, 1, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.waitFor("the deal in the second stage on the server") { api("GET", "deals/$id").takeIf { it.optLong("deal_stage_id") == 2L } }
        api("DELETE", "deals/$id")
    }

    @Test
    fun deleteAsksAndDeletesTheDeal() {
        val app = AppDriver()
        val id = app.longPressAction(R.string.chat_action_delete)
        app.waitFor("confirmation") { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.waitFor("gone from the server") { api("GET", "deals/$id").takeIf { !it.has("id") } }
    }

    @Test
    fun pinMuteAndArchiveChangeTheDealOnTheServer() {
        val app = AppDriver()
        val id = app.longPressAction(R.string.chat_action_pin)
        // optBoolean gives false for a missing field, so only a set favorited ends the wait.
        app.waitFor("pinned on the server") { api("GET", "deals/$id").takeIf { it.optBoolean("favorited") } }
        // No new deal is made here; the same deal, now pinned, is long-pressed again.
        app.longPress(R.string.chat_action_mute)
        app.waitFor("muted on the server") { api("GET", "deals/$id").takeIf { it.optBoolean("muted") } }
        app.longPress(R.string.chat_action_archive)
        app.waitFor("confirmation") { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        app.waitFor("archived on the server") { api("GET", "deals/$id").takeIf { it.optString("deal_state") == "archived" } }
        api("DELETE", "deals/$id")
    }
}
