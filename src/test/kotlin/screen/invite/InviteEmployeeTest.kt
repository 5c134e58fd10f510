/*
 * Covers unsuspending employees and the invite screen under the company's licence limit. Each test
 * sets the billing plan with unpaidPlan or paidPlan before signing in, then drives the company or
 * invite screens. Results are checked through the panel/employees API. signedIn waits up to 20
 * seconds for the main screen. openInvite sets a paid plan, signs in and pushes
 * InviteEmployeeScreen straight onto the router.
 */
package screen.invite

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.navigation.navigate
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import co.quateto.gap.unpaidPlan
import company.screen.CompanyScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Unsuspending an employee and inviting new ones, as the company's licences (the billing stand-in's account) allow. */
@RunWith(RobolectricTestRunner::class)
class InviteEmployeeTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private fun signedIn(): AppDriver {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        return app
    }

    /**
     * Finds an employee by id in the full panel list; the result is null when absent, which
     * callers' !! turn into a failure.
     */
    private fun employee(id: Long) = api("GET", "panel/employees").getJSONArray("data").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.getLong("id") == id }
    }

    @Test
    fun unsuspendingAnEmployeeTakesAFreeLicence() {
        val name = "Тестов ${System.nanoTime()}"
        // A unique email makes a new employee each run; naming and disabling it makes it show as
        // suspended under that name.
        val id = api("POST", "panel/employees", """{"user":{"email":"t${System.nanoTime()}@romashka.test"}}""").getJSONObject("data").getLong("id")
        apiCall("PUT", "panel/employees/$id", """{"user":{"name":"Пётр","last_name":"$name"}}""")
        apiCall("PUT", "panel/employees/$id/disable", "{}")
        // Set before signing in, so the app starts without a free licence.
        unpaidPlan()
        val app = signedIn()
        app.openLink("quateto://company")
        app.waitFor("company screen") { app.activity.topScreen as? CompanyScreen }
        val unsuspend = {
            var row: View = app.waitFor("the suspended employee") { app.withText("Пётр $name") ?: app.scrollLists("Пётр $name") }
            while (row.parent !is RecyclerView) row = row.parent as View
            row.performLongClick()
            app.tap(app.activity.getString(R.string.action_unsuspend))
        }
        // No free licence on the unpaid plan: the invite screen says so and offers to buy one
        unsuspend()
        app.waitFor("the no-licence view") { app.activity.findViewById<View>(R.id.no_licenses_view)?.takeIf { it.isShown } }
        // Refusal must leave the employee suspended on the server.
        assertEquals(true, employee(id)!!.getBoolean("suspended"))

        // With 100 licences the same unsuspend goes through; the test polls until the server
        // clears suspended.
        paidPlan(licenses = 100)
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("back on the company") { app.activity.topScreen as? CompanyScreen }
        unsuspend()
        app.waitFor("unsuspended on the server") { employee(id)!!.takeIf { !it.getBoolean("suspended") } }
    }

    /** The invite screen with free licences, as the employee list opens it. */
    private fun openInvite(licenses: Int = 100): AppDriver {
        paidPlan(licenses = licenses)
        val app = signedIn()
        app.activity.router!!.navigate(InviteEmployeeScreen())
        // The scroll content showing is taken as the invite form being ready, rather than the
        // no-licence view.
        app.waitFor("the invite form") { app.activity.findViewById<View>(R.id.content_scroll)?.takeIf { it.isShown } }
        return app
    }

    /** Only the company's own working employees take licences: the support user of another company takes none. */
    @Test
    fun oneLicenceBeyondTheWorkingEmployeesLeavesOneToInviteWith() {
        val users = api("GET", "panel/employees").getJSONArray("data").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        val company = users.first { it.getString("email") == "admin@romashka.test" }.getLong("company_id")
        // Licences equal the company's working employees plus one; with 5 working, the plan gets
        // 6, and the form must still open with one free.
        openInvite(licenses = users.count { it.getLong("company_id") == company && !it.getBoolean("suspended") } + 1)
    }

    @Test
    fun theInviteLinkIsCopiedSharedAndRefreshed() {
        val app = openInvite()
        val prefix = app.activity.getString(R.string.invite_link_prefix)
        val text = { app.activity.findViewById<TextView>(R.id.invite_link_text).text.toString() }
        // A link counts only when it has text past the prefix.
        val link = app.waitFor("the link") { text().takeIf { it.startsWith(prefix) && it.length > prefix.length } }

        app.activity.findViewById<View>(R.id.invite_link_container).performClick()
        // Tapping the link's container copies it.
        assertEquals(link, app.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        app.activity.findViewById<View>(R.id.share_button).performClick()
        // Sharing fires ACTION_SEND with the link as EXTRA_TEXT.
        val share = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT))

        app.activity.findViewById<View>(R.id.refresh_link_button).performClick()
        // Refreshing must give a different link with the same prefix.
        app.waitFor("a new link") { text().takeIf { it.startsWith(prefix) && it != link } }
    }

    @Test
    fun anEmployeeIsInvitedByEmail() {
        val app = openInvite()
        val email = "new${System.nanoTime()}@romashka.test"
        app.type(R.id.email_input, email)
        app.activity.findViewById<View>(R.id.invite_button).performClick()
        // The screen leaving the top counts as the invite sent; the server must then list exactly
        // one employee with that email.
        app.waitFor("the invite screen closed") { app.activity.topScreen?.takeIf { it !is InviteEmployeeScreen } }
        val list = api("GET", "panel/employees").getJSONArray("data")
        assertEquals(1, (0 until list.length()).count { list.getJSONObject(it).optString("email") == email })
    }
}
