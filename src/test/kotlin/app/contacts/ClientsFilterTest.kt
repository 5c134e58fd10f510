/*
 * Tests the client filter in one Robolectric test. A client is made and archived over the REST
 * API, then the test signs in and opens the contacts section from the profile tab. It picks a
 * client type in the filter screen and applies it. Finally it waits until the archived client's
 * name shows and a seeded active client's name is gone.
 */
package app.contacts

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.clients.filter.ClientsFilterScreen
import app.main.MainController
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The clients filter: choosing the archived list and applying it reloads the clients tab with the archived clients only. */
@RunWith(RobolectricTestRunner::class)
class ClientsFilterTest {

    /**
     * Runs after every test, passed or failed, and calls AppDriver.end().
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun archivedFilterHidesActiveClients() {
        // A client of its own, archived (the stand-in's DELETE clients/{id})
        val archived = "Архивный фильтр " + System.nanoTime()
        // The id that the POST returns goes straight into the DELETE, so the client is archived
        // before the app loads any list. The nanoTime suffix keeps its name unique to this run.
        api("DELETE", "clients/" + api("POST", "clients", """{"client":{"full_name":"$archived"}}""").getLong("id"))
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tap(app.activity.getString(R.string.profile_section_contacts))
        // Waiting for a seeded active client first proves that the unfiltered list loaded, so its
        // later absence comes from the filter.
        app.waitFor("an active client") { app.withText("Анна Соколова") }
        app.waitForView<View>(R.id.filter).performClick()
        app.waitFor("filter") { app.activity.topScreen as? ClientsFilterScreen }
        // The spinner reports only selections the user made by touch.
        val type = app.waitForView<ReselectableSpinner>(R.id.clientTypeSpinner)
        type.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Picks position 1 of the type spinner, right after the touch, so the pick counts as the
        // user's.
        type.setSelection(1)
        app.idle()
        app.waitForView<View>(R.id.applyButton).performClick()
        app.waitFor("contacts again") { app.activity.topScreen as? ContactsHostScreen }
        // The block yields the archived row only while the active client's name is absent; if
        // either check fails, the wait goes on.
        app.waitFor("archived list") { app.withText(archived)?.takeIf { app.withText("Анна Соколова") == null } }
    }
}
