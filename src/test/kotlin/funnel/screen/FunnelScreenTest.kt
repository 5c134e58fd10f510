/*
 * Creates a funnel through the API and opens the funnels sheet from the kanban toolbar. It goes to
 * the new funnel's settings through its row's actions menu. The test runs the toolbar's delete
 * item and clicks the confirmation AlertDialog's positive button. It passes once no funnel with
 * that name is left in the server's list.
 */
package funnel.screen

import android.view.View
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.paidPlan
import co.quateto.gap.signInAtKanban
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A funnel's settings screen, reached from the funnels sheet of the deals tab: the funnel deleted from it. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class FunnelScreenTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Converts the data array to objects and returns the one with the exact name, or null when
     * there is none.
     */
    private fun funnelNamed(name: String) =
        api("GET", "funnels").getJSONArray("data").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
            .firstOrNull { it.optString("name") == name }

    private fun openFunnelsSheet(): AppDriver {
        paidPlan()
        val app = AppDriver()
        app.signInAtKanban()
        // Waits until the toolbar shows the default funnel's name before clicking the toolbar.
        app.waitFor("funnel name") { app.withText("Продажи") }
        app.activity.findViewById<View>(R.id.clickableToolbar).performClick()
        app.waitFor("funnels sheet") { app.activity.topScreen as? deals.funnels.DealsFunnelsScreen }
        return app
    }

    @Test
    fun funnelSettingsDeleteTheFunnel() {
        val name = "Настройки " + System.nanoTime()
        val funnelId = api("POST", "funnels", """{"funnel":{"name":"$name","stage_names":["Первый этап"]}}""").getLong("id")
        val app = openFunnelsSheet()
        val list = app.waitFor("funnels list") { app.activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.funnelsList) }
        val title = app.waitFor("funnel in the sheet") { app.withText(name) }
        // Climbs from the matched title to the list's direct child, so the actions button clicked
        // is this funnel's.
        generateSequence(title) { it.parent as? View }.first { it.parent == list }.findViewById<View>(R.id.actions).performClick()
        app.tap(app.activity.getString(R.string.funnel_action_edit))
        val screen = app.waitFor("funnel settings") { app.activity.topScreen as? FunnelScreen }
        // The stage's text shows that the funnel's details have loaded before the menu is used.
        app.waitFor("the funnel's stage") { app.withText("Первый этап") }
        val toolbar = screen.view!!.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // Polls until the delete item exists and is visible, because performIdentifierAction is
        // only called after that.
        app.waitFor("delete item") { toolbar.menu.findItem(R.id.delete)?.takeIf { it.isVisible } }
        toolbar.menu.performIdentifierAction(R.id.delete, 0)
        app.idle()
        // Takes the most recently shown dialog as the confirmation and presses its positive
        // button.
        app.waitFor("confirmation") { org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Maps a missing funnel to true and a present one to null, since waitFor retries on null.
        app.waitFor("funnel gone from the server") { if (funnelNamed(name) == null) true else null }
    }
}
