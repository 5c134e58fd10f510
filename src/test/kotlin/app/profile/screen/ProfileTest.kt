/*
 * Exercises the profile tab as two different users: the user's name and nickname, the Settings row
 * and the statuses sheet opened from the avatar. openProfile signs in, waits for the main screen
 * and switches to the profile tab; text reads a view's text or null when the view is absent. Every
 * status change made in the app is then checked on the server through serverUser, which reads the
 * user's record through the API as that user.
 */
package app.profile.screen

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.profile.preferences.PreferencesScreen
import app.statuses.StatusesScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile tab against the server stand-in: the user, the menu and the statuses sheet. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private fun AppDriver.openProfile(email: String, password: String) {
        signIn(email, password)
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        // The profile is a tab inside MainController, so after the click the same type is awaited
        // again.
        waitFor("profile") { activity.topScreen as? MainController }
    }

    /**
     * Null when the view is not in the activity, so waitFor keeps polling until it appears.
     */
    private fun AppDriver.text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString()

    /** The user [id] as the stand-in holds it now, read as [user]. */
    private fun serverUser(user: String, id: Long): String = apiCall("GET", "friends?ids[]=$id", user = user).second

    @Test
    fun profileTabShowsTheUserCopiesTheNicknameAndOpensSettings() {
        val app = AppDriver()
        app.openProfile("maria@romashka.test", "maria123")
        // Only the start of the shown text is compared with the user's name.
        app.waitFor("name") { app.text(R.id.nickname)?.takeIf { it.startsWith("Мария Иванова") } }
        // Tapping the nickname row copies the nickname; the first clip item is read back from the
        // system clipboard.
        app.tapRow("ivanova")
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ivanova", clipboard.primaryClip!!.getItemAt(0).text.toString())
        app.tapRow(app.activity.getString(R.string.profile_section_settings))
        app.waitFor("preferences") { app.activity.topScreen as? PreferencesScreen }
    }

    @Test
    fun statusIsSetAndClearedFromTheSheet() {
        val app = AppDriver()
        app.openProfile("dmitry@romashka.test", "dmitry123")
        // The avatar opens the statuses sheet as its own top screen.
        app.waitForView<View>(R.id.avatar).performClick()
        app.waitFor("statuses") { app.activity.topScreen as? StatusesScreen }
        // The row's text is matched as written here, trailing space included.
        app.tapRow("В отпуске ", nested = true)
        // The status view shows the emoji followed by the status name once it is set.
        app.waitFor("status shown") { app.text(R.id.status)?.takeIf { it == "🏖 В отпуске" } }
        // The user's own record, id 3, must carry the status on the server as well.
        assertTrue(serverUser("dmitry", 3).contains("В отпуске"))

        app.activity.findViewById<View>(R.id.avatar).performClick()
        app.waitFor("statuses") { app.activity.topScreen as? StatusesScreen }
        // The header action of the sheet clears the status, after which the view falls back to the
        // set_status prompt.
        app.tap(app.activity.getString(R.string.status_header_action))
        app.waitFor("status cleared") { app.text(R.id.status)?.takeIf { it == app.activity.getString(R.string.set_status) } }
        assertFalse(serverUser("dmitry", 3).contains("В отпуске"))
    }
}
