/*
 * Tests the call list on the leads tab against the server: the day header grouping, a row's sheet
 * that copies the number and toggles spam, and a call posted over the REST API. Spam is toggled
 * away from whatever the server reports at the start and then back again. That way the test passes
 * from either starting state and leaves the call as it found it. Each toggle is confirmed first on
 * the server through spamOf, then on the row's spam mark.
 */
package calls.filter

import app.ui.DateFormatter
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The calls page: the list by day, live from the socket, and a call's sheet. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Signs in to the stand-in's REST API and calls [path] as the admin. */
    private fun api(method: String, path: String, body: String? = null) = apiCall(method, path, body).second

    /**
     * Returns the spam flag of the server's call with that phone number; first throws if no call
     * in panel/calls has it.
     */
    private fun spamOf(phone: String) = JSONArray(api("GET", "panel/calls")).let { calls ->
        (0 until calls.length()).map { calls.getJSONObject(it) }.first { it.getString("phone_number") == phone }.getBoolean("spam")
    }

    private fun AppDriver.openLeads() {
        paidPlan("calls")
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_leads).performClick()
    }

    /** The list row that shows [text]. */
    private fun AppDriver.row(text: String): View {
        var row: View = waitFor("'$text'") { withText(text) }
        // Climbs from the text view to the RecyclerView's direct child, the row that takes the
        // click.
        while ((row.parent as View) !is androidx.recyclerview.widget.RecyclerView) row = row.parent as View
        return row
    }

    private fun AppDriver.tapRow(text: String) = row(text).performClick().also { idle() }

    /** Waits until the row of [phone] shows the spam mark as [spam]. */
    private fun AppDriver.waitForSpamMark(phone: String, spam: Boolean) =
        waitFor("spam mark $spam") { (row(phone).findViewById<View>(R.id.callSpam).isShown == spam).takeIf { it } }

    @Test
    fun callSheetCopiesTheNumberAndMarksSpamAndNewCallsComeLive() {
        val app = AppDriver()
        app.openLeads()
        // The calls of a day stand under that day's header.
        val day = DateFormatter.formatDate(org.joda.time.DateTime(2026, 12, 4, 0, 0), app.activity)
        app.waitFor("day header") { app.views().filterIsInstance<TextView>().firstOrNull { it.isShown && it.text == day } }

        app.tapRow("+74950000000")
        app.tap(app.activity.getString(R.string.copy_number))
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("+74950000000", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val spam = spamOf("+74950000000")
        app.tapRow("+74950000000")
        // The sheet's action depends on the current state: unmark_spam when the call is already
        // spam, mark_spam otherwise; the second toggle picks the opposite.
        app.tap(app.activity.getString(if (spam) R.string.unmark_spam else R.string.mark_spam))
        app.waitFor("server marks") { (spamOf("+74950000000") != spam).takeIf { it } }
        app.waitForSpamMark("+74950000000", !spam)
        app.tapRow("+74950000000")
        app.tap(app.activity.getString(if (spam) R.string.mark_spam else R.string.unmark_spam))
        app.waitFor("server marks back") { (spamOf("+74950000000") == spam).takeIf { it } }
        app.waitForSpamMark("+74950000000", spam)

        api("POST", "pbx/calls", """{"call":{"duration":40,"wait_time":2,"missed":false,"phone_number":"+79990001122",
            "direction":"incoming","recorded":false,"virtual_phone_id":1,"virtual_phone_number":"4951234567",
            "virtual_phone_name":"Отдел продаж","spam":false,"participants":[2],"client_id":null,"thread_id":null}}""")
        // It comes in above the rows in view: the user scrolls up to it.
        app.waitFor("the new call") {
            // The scrolling sits inside the poll, so a list that changes between polls is scrolled
            // back to its top before each look.
            app.views().filterIsInstance<androidx.recyclerview.widget.RecyclerView>().filter { it.isShown }.forEach { it.scrollToPosition(0) }
            app.withText("+79990001122")
        }
    }
}
