/*
 * Runs one organization's assignee list from end to end. The test first creates an organization
 * over the REST API under a near-unique name and assigns two users to it. It then signs in and
 * walks from the profile's contacts tab to that organization's card. From there it removes one
 * assignee, adds another through the picker and opens a third assignee's card. Each change is
 * checked on the server through assignedIds and on screen through row lookups, and each step
 * starts from the screen the previous one left.
 */
package assigned

import android.view.View
import app.items2.UserItem
import app.main.MainController
import app.user3.UserScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An organization's assignees, opened from its card: listed, one unassigned, one picked, one opened. */
@RunWith(RobolectricTestRunner::class)
class AssignedTest {

    /**
     * end() closes the socket, destroys this test's activity and stops Koin, so the next test's
     * AppDriver starts with none of them.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Calls the stand-in as the seeded admin; returns the body. */
    private fun api(method: String, path: String, json: String? = null) = apiCall(method, path, json).second

    /**
     * Reads the organization's assignees from the server and keeps only their ids, in the order of
     * the data array; an empty array gives an empty list.
     */
    private fun assignedIds(organizationId: Long): List<Long> = JSONObject(api("GET", "organizations/$organizationId/users"))
        .getJSONArray("data").let { users -> (0 until users.length()).map { users.getJSONObject(it).getLong("id") } }

    @Test
    fun anOrganizationsAssigneesAreListedUnassignedPickedAndOpened() {
        // The five-digit nanosecond remainder makes it unlikely that a name an earlier run left
        // behind matches, so tapRow finds this run's organization.
        val name = "ААА Ответственные " + System.nanoTime() % 100000
        val id = JSONObject(api("POST", "panel/organizations", """{"organization":{"name":"$name"}}"""))
            .getJSONObject("data").getLong("id")
        api("POST", "organizations/$id/users/assign", """{"user_ids":[2,3]}""")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tap(app.activity.getString(R.string.profile_section_contacts))
        val tab = app.waitFor("tab") { app.withText(app.activity.getString(R.string.pager_title_organizations)) }
        (tab.parent as View).performClick()
        app.idle()
        app.tapRow(name, nested = true)

        // The card's assignees row opens the list.
        app.tapAssignedRow("the assignees row")
        val title = app.activity.getString(R.string.label_assigned_screen_organization)
        app.waitFor("the assigned users") { app.withText(title) }

        app.row("Мария Иванова", UserItem.UserItemHolder::class.java).performLongClick()
        app.idle()
        app.tap(app.activity.getString(R.string.kick_user))
        // takeIf yields null while id 2 is still listed, so waitFor keeps polling the server
        // instead of failing on the first read.
        app.waitFor("Мария unassigned on the server") { assignedIds(id).takeIf { 2L !in it } }
        app.waitFor("Мария's row gone") { Unit.takeIf { app.rowOrNull("Мария Иванова", UserItem.UserItemHolder::class.java) == null } }

        app.waitFor("the add button") { app.views().firstOrNull { it.id == R.id.add && it.isShown } }.performClick()
        app.idle()
        app.waitFor("the picker") { app.activity.topScreen as? SelectAssignedScreen }
        app.row("Ольга Попова", SelectableUserItem.Holder::class.java).performLongClick()
        app.idle()
        app.waitFor("the done button") { app.views().firstOrNull { it.id == R.id.d && it.isShown } }.performClick()
        app.idle()
        app.waitFor("Ольга assigned on the server") { assignedIds(id).takeIf { 4L in it } }
        app.waitFor("back on the list") { app.withText(title)?.takeIf { it.isShown } }
        app.row("Ольга Попова", UserItem.UserItemHolder::class.java)

        app.row("Дмитрий Кузнецов", UserItem.UserItemHolder::class.java).performClick()
        app.idle()
        app.waitFor("Дмитрий's card") { app.activity.topScreen as? UserScreen }
    }
}
