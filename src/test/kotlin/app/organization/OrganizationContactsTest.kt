/*
 * Navigates from the profile menu to the organizations tab of the contacts section, opens the
 * seeded organization's card and switches it to its contacts tab. From that tab's add button each
 * test either attaches an existing client through search or creates a new client from the form.
 * Both then poll the server until the client's organization is 38020, read through organizationOf.
 */
package app.organization

import android.view.View
import android.widget.EditText
import app.main.MainController
import client.screen.ClientHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The organization card's contacts tab: its clients listed, a picked client and a new client attached to it. */
@RunWith(RobolectricTestRunner::class)
class OrganizationContactsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The organization id of client [id] on the stand-in, -1 for none. */
    private fun organizationOf(id: Long): Long {
        val client = api("GET", "clients/$id").getJSONObject("data")
        // A client with no organization object gives -1.
        return client.optJSONObject("organization")?.getLong("id") ?: -1
    }

    /** Opens the seeded organization's card on its contacts tab, which lists its client. */
    private fun AppDriver.openContactsTab(): View {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        tap(activity.getString(R.string.profile_section_contacts))
        val tab = waitFor("tab") { withText(activity.getString(R.string.pager_title_organizations)) }
        (tab.parent as View).performClick()
        idle()
        tapRow("ААА Контакты 38020", nested = true)
        val deals = activity.getString(R.string.tab_deals)
        // The card's tab strip is told apart from the contacts list's pager tabs by having a deals
        // tab and being shown.
        val tabs = waitFor("the card's tabs") {
            views().filterIsInstance<TabLayout>().firstOrNull { t -> t.isShown && (0 until t.tabCount).any { t.getTabAt(it)!!.text == deals } }
        }
        // Index 1 is the tab that lists the organization's clients, as the wait for the client
        // below shows.
        tabs.getTabAt(1)!!.view.performClick()
        idle()
        waitFor("the organization's client") { withText("Контакт Организации 38030") }
        // Climbs from the tab strip through its parents to the first one holding a fab, so the
        // card's own button is returned rather than another fab on screen.
        return generateSequence(tabs as View) { it.parent as? View }.first { it.findViewById<View>(R.id.fab) != null }.findViewById(R.id.fab)
    }

    @Test
    fun aPickedClientIsAttached() {
        val app = AppDriver()
        app.openContactsTab().performClick()
        app.tap(app.activity.getString(R.string.contact_action_add_existing))
        app.type(R.id.searchField, "Свободный")
        app.tapRow("Свободный Контакт 38031", nested = true)
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("attached on the server") { if (organizationOf(38031) == 38020L) true else null }
        // When the row is not shown yet, every shown list scrolls down half its height and null
        // makes waitFor try again.
        app.waitFor("listed on the contacts tab") {
            app.withText("Свободный Контакт 38031")
                ?: null.also { app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }
    }

    @Test
    fun aNewClientIsCreatedInTheOrganization() {
        val app = AppDriver()
        app.openContactsTab().performClick()
        app.tap(app.activity.getString(R.string.contact_action_create))
        val form = app.waitFor("the client form") { app.activity.topScreen as? client.screen.ClientScreen }
        // The first shown text field in the form's own view is taken as the name field.
        val name = app.waitFor("the name field") { form.view?.let { root -> app.views(root).filterIsInstance<EditText>().firstOrNull { it.isShown } } }
        name.setText("Новый контакт организации")
        app.idle()
        app.waitForView<View>(R.id.createButton).performClick()
        val card = app.waitFor("the created client's card", 20_000) { app.activity.topScreen as? ClientHostScreen }
        // The id the card was opened with is the new client's id on the server.
        app.waitFor("in the organization on the server") { if (organizationOf(card.screenParameters.id) == 38020L) true else null }
    }
}
