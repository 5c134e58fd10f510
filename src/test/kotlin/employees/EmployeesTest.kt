/*
 * Drives the full app: it signs in as the admin, switches to the profile tab, finds the company
 * row in a recycler list and opens the company screen. It then pages the ViewPager to the settings
 * tab and clicks the own-clients radio button. It polls the server's bootstrap profile until the
 * saved visibility matches. A finally block clicks the all-clients button and waits for that
 * value, so the setting ends as all even when a wait fails.
 */
package employees

import android.view.View
import android.widget.RadioButton
import androidx.viewpager.widget.ViewPager
import company.screen.CompanyScreen
import org.json.JSONObject
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The company's settings tab, opened from the profile tab's company row, against the stand-in (its employees list: UserCardTest). */
@RunWith(RobolectricTestRunner::class)
class EmployeesTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Signs in as the admin and opens the company from the profile tab's company row. */
    private fun openCompany(): Pair<AppDriver, CompanyScreen> {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.idle()
        // The found text is not clicked itself. The code climbs its ancestors to the view that is
        // a direct child of the RecyclerView and clicks that whole row.
        app.waitFor("company row") {
            // Looks for a shown TextView starting with the Russian word for company that sits
            // directly in a RecyclerView. If none is found, every shown RecyclerView scrolls by
            // half its height and null is returned, so waitFor tries again after the scroll.
            app.views().firstOrNull { it is TextView && it.isShown && it.text.toString().startsWith("Компания") && it.parent is RecyclerView }
                ?: null.also { app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }.let { var row = it; while (row.parent !is RecyclerView) row = row.parent as View; row.performClick() }
        app.idle()
        return app to app.waitFor("company screen") { app.activity.topScreen as? CompanyScreen }
    }

    @Test
    fun ownClientsVisibilityIsSavedFromTheSettingsTab() {
        val (app, company) = openCompany()
        // Page index 1 is the settings tab. The radio button is searched for only once it is
        // shown.
        company.view!!.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        app.idle()
        val own = app.waitFor("settings tab") { app.activity.findViewById<RadioButton>(R.id.rbOwnClients)?.takeIf { it.isShown } }
        try {
            own.performClick()
            app.waitFor("saved on the server") { settings().takeIf { it.optString("clients_visibility_for_user") == "own" } }
        } finally {
            // Runs even when clicking own or waiting for it failed, so the server is set back to
            // all.
            app.activity.findViewById<RadioButton>(R.id.rbAllClients).performClick()
            app.waitFor("restored") { settings().takeIf { it.optString("clients_visibility_for_user") == "all" } }
        }
    }

    /** The company settings the stand-in serves in the admin's bootstrap profile. */
    private fun settings(): JSONObject {
        return api("GET", "bootstrap").getJSONObject("profile").getJSONObject("company_settings")
    }
}
