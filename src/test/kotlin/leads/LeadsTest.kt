/*
 * Turns on the calls and email plan features, signs in and opens the leads tab. It waits for both
 * page titles and one known item from each page. It then opens search, enters one query and
 * advances the main looper by a second. Each page's earlier item must then give way to an item
 * that matches the query.
 */
package leads

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The leads tab: its calls and e-mail pages, and one search for both. */
@RunWith(RobolectricTestRunner::class)
class LeadsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun leadsTabShowsCallsAndEmailsAndSearchesBoth() {
        paidPlan("calls", "email")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_leads).performClick()
        app.waitFor("leads") { app.tabScreens().firstOrNull { it is LeadsHostScreen } }
        app.waitFor("calls page") { app.withText("Звонки") }
        app.waitFor("e-mails page") { app.withText("Почта") }
        app.waitFor("calls") { app.withText("+74950000000") }

        app.waitFor("an e-mail") { app.withText("Re: Запрос счёта") }

        // One query filters both pages.
        app.activity.findViewById<View>(R.id.menu_search).performClick()
        val search = app.waitFor("search") { app.views().filterIsInstance<SearchView>().firstOrNull { it.isShown } }
        search.setQuery("Петров", false)
        // Advances the main looper clock by one second, so work the query posted with a delay of
        // up to a second runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Returns null while the phone number is still shown, so the wait ends only after it is
        // gone and the matching name appears.
        app.waitFor("calls searched") { app.withText("+74950000000")?.let { null } ?: app.withText("Иван Петров") }
        // Same rule for e-mails: the subject with the Re: prefix must disappear and the text
        // without it must appear.
        app.waitFor("e-mails searched") { app.withText("Re: Запрос счёта")?.let { null } ?: app.withText("Запрос счёта") }
    }
}
