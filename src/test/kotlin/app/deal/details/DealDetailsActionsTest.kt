/*
 * Checks the archive and delete actions of a deal's details menu, with native graphics. Both tests
 * share confirmAction, which makes a deal over the API, signs in and opens the deal by deep link.
 * It then picks the action from the more menu and presses the dialog's positive button. Each test
 * then polls the server for the result.
 */
package app.deal.details

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A deal's details menu: the deal archived, or deleted, once the user confirms. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class DealDetailsActionsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Opens a new deal's details, picks [action] from its menu and confirms it; returns the deal's id. */
    private fun AppDriver.confirmAction(action: Int): Long {
        val id = api("POST", "deals", """{"deal":{"name":"Действия ${System.nanoTime()}","stage_id":1}}""").getLong("id")
        signIn("admin@romashka.test", "admin123")
        android.app.Instrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://deals/$id/details")))
        idle()
        val screen = waitFor("deal details", 20_000) { activity.topScreen as? DealDetailsScreen }
        // The toolbar is looked up in the details screen's own view, so a toolbar with the same id
        // elsewhere in the activity is not picked up.
        val toolbar = screen.view!!.findViewById<Toolbar>(R.id.toolbar)
        // The more item is used only once it exists and is visible.
        waitFor("the menu") { toolbar.menu.findItem(R.id.more)?.takeIf { it.isVisible } }
        toolbar.menu.performIdentifierAction(R.id.more, 0)
        tap(activity.getString(action))
        waitFor("confirmation") { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return id
    }

    @Test
    fun archiveAsksAndArchivesTheDeal() {
        val app = AppDriver()
        val id = app.confirmAction(R.string.action_sheet_archive)
        app.waitFor("archived on the server") { api("GET", "deals/$id").takeIf { it.optString("deal_state") == "archived" } }
        api("DELETE", "deals/$id")
    }

    @Test
    fun deleteAsksAndDeletesTheDeal() {
        val app = AppDriver()
        val id = app.confirmAction(R.string.action_sheet_delete)
        // A deleted deal comes back as an object without an id, which is why this test does not
        // delete it again.
        app.waitFor("gone from the server") { api("GET", "deals/$id").takeIf { !it.has("id") } }
    }
}
