/*
 * Creates an organization and a deal linked to it through the API, then signs in. It opens the
 * organization's card by delivering a VIEW intent with its deep link to the running activity. It
 * taps the deals tab, then the deal's row, and waits for a chat screen. The two records are
 * deleted only after the chat appears.
 */
package entity.details

import android.content.Intent
import android.net.Uri
import app.organization.screen.OrganizationHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import messenger.ChatScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The "deals" tab of an organization's card lists its deals; a tap opens the deal's chat. */
@RunWith(RobolectricTestRunner::class)
class EntityDealsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun anOrganizationsDealsTabListsItsDealAndOpensIt() {
        // The nanosecond suffix modulo 100000 keeps the title short and unlikely to match another
        // run's organization. The toolbar check below compares it exactly.
        val title = "Сделочная ${System.nanoTime() % 100000}"
        val organization = api("POST", "panel/organizations", """{"organization":{"name":"$title"}}""").getJSONObject("data").getLong("id")
        val name = "Сделка организации " + System.nanoTime()
        val deal = api("POST", "deals", """{"deal":{"name":"$name","stage_id":1},"organizations":[$organization]}""").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        // onNewIntent hands the deep link to the activity that is already running, instead of
        // starting a new one.
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://organization/$organization")))
        app.waitFor("the organization's card") { app.activity.topScreen as? OrganizationHostScreen }
        app.waitFor("the card's title") { app.views().firstOrNull { it is androidx.appcompat.widget.Toolbar && it.isShown && it.title == title } }

        (app.waitFor("the deals tab") { app.withText(app.activity.getString(R.string.tab_deals)) }.parent as android.view.View).performClick()
        // The tab is opened by clicking the parent of its label. The deal row is then found by the
        // deal's unique name.
        app.tapRow(name, nested = true)
        app.waitFor("the deal's chat") { (app.activity.topScreen as? ChatScreen) }
        // Cleanup runs only if every wait succeeded. A failed wait leaves both records on the
        // server.
        api("DELETE", "deals/$deal")
        api("DELETE", "panel/organizations/$organization")
    }
}
