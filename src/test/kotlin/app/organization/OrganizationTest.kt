/*
 * Reaches the organizations list through the profile menu and the contacts section, the path
 * openOrganizations shares. One test creates an organization through the API, opens its card from
 * the list, deletes it through the confirmation dialog and polls for a 404. The other fills a new
 * organization with the INN of a seeded one, expects the duplicate warning, changes the INN and
 * checks the server holds the new one.
 */
package app.organization

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Organizations: the card opened from the contacts list and deleted; a new one created, a duplicate INN warned. */
@RunWith(RobolectricTestRunner::class)
class OrganizationTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Calls the stand-in as the seeded admin; returns the status code and body. */
    private fun api(method: String, path: String, json: String? = null) = apiCall(method, path, json)

    private fun AppDriver.openOrganizations() {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        tap(activity.getString(R.string.profile_section_contacts))
        val tab = waitFor("tab") { withText(activity.getString(R.string.pager_title_organizations)) }
        (tab.parent as View).performClick()
        idle()
    }

    @Test
    fun anOrganizationOpensFromTheListAndIsDeleted() {
        // The nanoTime remainder gives up to five digits, making the name distinct enough across
        // runs.
        val name = "ААА Удаляемая " + System.nanoTime() % 100000
        val created = api("POST", "panel/organizations", """{"organization":{"name":"$name","inn":"7700000001"}}""")
        // The id from data.id is what the final 404 check asks for.
        val id = JSONObject(created.second).getJSONObject("data").getLong("id")
        val app = AppDriver()
        app.openOrganizations()

        app.tapRow(name, nested = true)
        app.waitFor("the card's title") { app.views().firstOrNull { it is Toolbar && it.isShown && it.title == name } }
        app.waitFor("the delete action") { app.activity.findViewById<View>(R.id.action_delete)?.takeIf { it.isShown } }.performClick()
        app.idle()
        // The latest dialog shown is taken to be the delete confirmation.
        val dialog = app.waitFor("the confirmation") { ShadowDialog.getLatestDialog() as? AlertDialog }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Done only once fetching the organization returns 404.
        app.waitFor("the organization gone from the server") { api("GET", "panel/organizations/$id").first.takeIf { it == 404 } }
    }

    @Test
    fun aNewOrganizationWithATakenInnIsWarnedThenCreated() {
        val name = "ААА Новая " + System.nanoTime() % 100000
        val app = AppDriver()
        app.openOrganizations()
        app.activity.findViewById<View>(R.id.createContactButton).performClick()
        app.idle()
        // The first two shown text fields are taken as name and INN, in that order.
        val fields = app.waitFor("name and INN fields") {
            app.views().filterIsInstance<EditText>().filter { it.isShown }.toList().takeIf { it.size >= 2 }
        }
        fields[0].setText(name)
        // The INN of the seeded "ООО «Вектор»".
        fields[1].setText("7701234567")
        app.tap(app.activity.getString(R.string.save))
        // The form stays open after the warning, so the same fields are edited again.
        app.waitFor("the duplicate warning") { app.withText("Организация с таким ИНН уже существует") }

        fields[1].setText("7709876543")
        app.tap(app.activity.getString(R.string.save))
        app.waitFor("the new organization's card") { app.views().firstOrNull { it is Toolbar && it.isShown && it.title == name } }
        // The name holds Cyrillic and spaces, so it is URL-encoded; the first match is expected to
        // be the new organization.
        val list = JSONObject(api("GET", "panel/organizations?query=" + java.net.URLEncoder.encode(name, "UTF-8")).second).getJSONArray("data")
        assertEquals("7709876543", list.getJSONObject(0).getString("inn"))
    }
}
