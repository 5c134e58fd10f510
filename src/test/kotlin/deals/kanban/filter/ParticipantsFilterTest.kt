/*
 * Creates two stage-1 deals through the API and assigns user 2 to one of them. It then filters the
 * kanban by a participant picked by name, checks that only the assigned deal stays, clears the
 * filter, and checks that the other deal is back. The stamp keeps both deal names unique to this
 * run.
 */
package deals.kanban.filter

import android.view.MotionEvent
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The deals filter by a picked participant: only that user's deals stay in the kanban. */
@RunWith(RobolectricTestRunner::class)
class ParticipantsFilterTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aPickedParticipantLeavesOnlyTheirDeals() {
        val stamp = System.nanoTime()
        val theirs = api("POST", "deals", """{"deal":{"name":"Сделка Марии $stamp","stage_id":1}}""").getLong("id")
        // The participant picked by name later has to be user 2 for the assigned deal to be the
        // one that stays.
        api("POST", "deals/$theirs/users/assign", """{"user_ids":[2]}""")
        val other = api("POST", "deals", """{"deal":{"name":"Сделка без Марии $stamp","stage_id":1}}""").getLong("id")
        val app = AppDriver()
        app.signInAtKanban()
        // The unassigned deal has to be visible before filtering, so its absence afterwards comes
        // from the filter.
        app.waitFor("the other deal") { app.withText("Сделка без Марии $stamp") }
        val toolbar = app.activity.findViewById<Toolbar>(R.id.toolbar)
        // performIdentifierAction runs the filter menu item as a tap would.
        toolbar.menu.performIdentifierAction(R.id.filter, 0)
        app.waitFor("filter") { app.activity.topScreen as? FilterScreen }
        // drop(1) skips the first shown spinner, so the second one is taken as the participants
        // field.
        val participants = app.waitFor("participants field") { app.views().filterIsInstance<Spinner>().filter { it.isShown }.drop(1).firstOrNull() }
        // The spinner reports a selection only after a touch, as a user's pick.
        participants.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Selecting position 1 leads to the user list where the participant's row is tapped.
        participants.setSelection(1)
        app.idle()
        app.tapRow("Мария Иванова", nested = true)
        app.waitForView<android.view.View>(R.id.submitButton).performClick()
        app.waitFor("back on the filter") { app.activity.topScreen as? FilterScreen }
        app.tap(app.activity.getString(R.string.deals_filter_apply))
        app.waitFor("Мария's deal") { app.withText("Сделка Марии $stamp") }
        // The check runs right after the assigned deal appears, with no wait for the other deal to
        // disappear.
        assertEquals(null, app.withText("Сделка без Марии $stamp"))

        toolbar.menu.performIdentifierAction(R.id.filter, 0)
        // Clearing and applying the filter again must bring the unassigned deal back before both
        // deals are deleted.
        app.tap(app.activity.getString(R.string.filter_clear))
        app.tap(app.activity.getString(R.string.deals_filter_apply))
        app.waitFor("every deal again") { app.withText("Сделка без Марии $stamp") }
        api("DELETE", "deals/$theirs")
        api("DELETE", "deals/$other")
    }
}
