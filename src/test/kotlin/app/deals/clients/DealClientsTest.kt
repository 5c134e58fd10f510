/*
 * Walks a deal's clients screen end to end and checks each change on the server's REST API, not
 * only on screen. The test makes its own deal over the API and signs in. It opens the deal by
 * handing the running activity a view intent for the deal's link, which lands on the deal's chat,
 * and the clients widget there leads to the clients screen. A client and then an organization are
 * picked and attached, the organization's card is opened and left, and the client is detached by a
 * long press. Each step waits for the expected top screen or server state before the next, and the
 * last step deletes the deal.
 */
package app.deals.clients

import android.content.Intent
import android.net.Uri
import android.view.View
import app.organization.screen.OrganizationHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.google.android.material.button.MaterialButton
import messenger.ChatScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A deal's clients and organizations, opened from its chat's widget: picked and attached, opened, detached. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DealClientsTest {

    /**
     * JUnit runs this after each test, whether it passed or failed, so the driver is ended every
     * time.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Reads the deal back from the server and turns the id array under key into a list of longs. A
     * missing array gives an empty list, so the detach check below can wait for emptiness.
     */
    private fun idsOf(deal: Long, key: String) = api("GET", "deals/$deal").optJSONArray(key)
        ?.let { ids -> (0 until ids.length()).map { ids.getLong(it) } }.orEmpty()

    @Test
    fun pickedClientAndOrganizationAreAttachedOpenedAndDetached() {
        // The nanoTime suffix keeps the deal's name unique from run to run.
        val deal = api("POST", "deals", """{"deal":{"name":"Клиенты ${System.nanoTime()}","stage_id":1}}""").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        // The deep link goes through onNewIntent on the activity already running, the way a tapped
        // link reaches a live app.
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://deals/$deal")))
        app.waitFor("the deal's chat") { app.activity.topScreen as? ChatScreen }
        app.waitFor("the clients widget") {
            app.views().filterIsInstance<MaterialButton>().firstOrNull { it.isShown && shadowOf(it.icon).createdFromResId == R.drawable.ic_clients }
        }.performClick()
        app.waitFor("deal clients") { app.activity.topScreen as? DealClientsScreen }

        app.waitForView<View>(R.id.b).performClick()
        app.sheetAction(1)
        app.type(R.id.searchField, "Соколова")
        app.tapRow("Анна Соколова", nested = true)
        app.waitForView<View>(R.id.submitButton).performClick()
        // takeIf turns any other list into null, so the wait lasts until the server holds exactly
        // the one client id 2.
        app.waitFor("the client attached on the server") { idsOf(deal, "client_ids").takeIf { it == listOf(2L) } }

        app.waitFor("back on the deal's clients") { app.activity.topScreen as? DealClientsScreen }
        app.waitForView<View>(R.id.b).performClick()
        app.sheetAction(3)
        app.tapRow("ООО «Вектор»", nested = true)
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("the organization attached on the server") { idsOf(deal, "organization_ids").takeIf { it == listOf(1L) } }

        app.waitFor("back on the deal's clients") { app.activity.topScreen as? DealClientsScreen }
        app.tapRow("ООО «Вектор»", nested = true)
        app.waitFor("the organization's card") { app.activity.topScreen as? OrganizationHostScreen }
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("back on the deal's clients") { app.activity.topScreen as? DealClientsScreen }

        val row = app.waitFor("the client's row") { app.withText("Анна Соколова") }
        // Climbs from the label to the ancestor whose parent is the RecyclerView, so the long
        // click lands on the list's row rather than on the text inside it.
        generateSequence(row) { it.parent as? View }.first { it.parent is androidx.recyclerview.widget.RecyclerView }.performLongClick()
        app.sheetAction(0)
        app.waitFor("the client detached on the server") { idsOf(deal, "client_ids").takeIf { it.isEmpty() } }
        // Removes the test's deal so it does not pile up on the server.
        api("DELETE", "deals/$deal")
    }
}
