/*
 * Sets client 30010's messenger-contacts property to 30011 and 30012 over the API, opens the card
 * by link and detaches one contact through the UI. attached() returns the property's value array
 * as JSON text. The final check compares that text exactly, so only [30012] may remain.
 */
package app.client

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import client.screen.ClientHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import inbox.contacts.InboxContactsScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A client's messenger contacts (InboxContactsScreen), reached from the client card: list and detach. */
@RunWith(RobolectricTestRunner::class)
class InboxContactsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The ids in client 30010's messenger-contacts property. */
    private fun attached(): String = api("GET", "clients/30010").getJSONObject("data").getJSONArray("properties").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("field") == "interactive_inbox_contact_ids" }.getJSONArray("value").toString()
    }

    /** The list row that shows [text]. */
    private fun AppDriver.row(text: String): View {
        // Each poll looks for a shown TextView with exactly this text. When none is found, every
        // shown list scrolls by half its height and the main thread idles, so rows further down
        // are reached on a later poll.
        var view: View = waitFor("'$text'") {
            views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
                ?: null.also { views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) }; idle() }
        }
        // Climbs from the label to the RecyclerView's direct child, so the click lands on the
        // whole row and not only on its text.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun theCardsMessengerContactsListAndOneDetaches() {
        paidPlan()
        apiCall("PUT", "clients/30010", """{"client":{"properties":[{"field":"interactive_inbox_contact_ids","value":[30011,30012]}]}}""")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://client/30010")))
        app.idle()
        app.waitFor("card") { app.activity.topScreen as? ClientHostScreen }
        // The same row text is tapped twice. On the card it opens InboxContactsScreen, and there
        // it opens the sheet with the detach action.
        app.row("lebedeva_tg").performClick()
        app.idle()
        app.waitFor("contacts screen") { app.activity.topScreen as? InboxContactsScreen }
        app.waitFor("the other contact") { app.withText("+79035551212") }
        app.row("lebedeva_tg").performClick()
        app.idle()
        app.tap("Отвязать от клиента")
        app.waitFor("detached") { attached().takeIf { it == "[30012]" } }
    }
}
