/*
 * Adds an assignee to a deal from its details screen and checks the change on the server. The deal
 * is made over the REST API and opened by a deals deep link delivered to the running activity. The
 * picker's row is long-pressed before the done control is clicked. The qualifiers set the screen
 * height to 1000dp.
 */
package app.deal.details

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import assigned.SelectableUserItem
import assigned.tapAssignedRow
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A deal's assignees, opened from its details: one added, on the server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp")
class DealAssigneesTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun anAssigneeIsAddedFromTheDetails() {
        val id = api("POST", "deals", """{"deal":{"name":"Ответственные ${System.nanoTime()}","stage_id":1}}""").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        // The deep link reaches the already running, signed-in activity as a new intent; the
        // activity is not started anew.
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://deals/$id/details")))
        app.idle()
        app.waitFor("deal details", 20_000) { app.activity.topScreen as? DealDetailsScreen }
        app.tapAssignedRow("the assignees row")
        app.waitFor("the deal's assignees") { app.withText(app.activity.getString(R.string.label_assigned_screen_deal)) }

        // Several views may carry the add id; only a shown one is taken.
        app.waitFor("the add button") { app.views().firstOrNull { it.id == R.id.add && it.isShown } }.performClick()
        app.idle()
        // The picker's row of Ольга, scrolled to as a user does.
        app.waitFor("Ольга in the picker") {
            // A matching TextView is walked up to the direct child of a RecyclerView. Only rows
            // whose holder is SelectableUserItem.Holder count, so the same text in another list is
            // skipped. With no match, each shown list scrolls by half its height (400 px for an
            // 800 px list) and the block yields null.
            app.views().filter { it is TextView && it.isShown && it.text.toString() == "Ольга Попова" }
                .map { view -> generateSequence(view) { it.parent as? View }.firstOrNull { it.parent is RecyclerView } }
                .firstOrNull { row -> row != null && (row.parent as RecyclerView).getChildViewHolder(row) is SelectableUserItem.Holder }
                ?: null.also { app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }.performLongClick()
        app.idle()
        app.waitFor("the done button") { app.views().firstOrNull { it.id == R.id.d && it.isShown } }.performClick()
        app.waitFor("Ольга assigned on the server") {
            // Polls the deal's user list and yields the ids only once 4 is among them.
            api("GET", "deals/$id/users").getJSONArray("data").let { users -> (0 until users.length()).map { users.getJSONObject(it).getLong("id") } }.takeIf { 4L in it }
        }
        api("DELETE", "deals/$id")
    }
}
