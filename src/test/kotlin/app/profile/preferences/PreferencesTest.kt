/*
 * Walks the preferences screen as a signed-in user in one test: the theme choice, the
 * notifications row, the version row and the item that its taps reveal. Each row is tapped by its
 * string text with nested lookup, and its effect is read back from a different place: the
 * AppSettings from Koin for the theme, the activity shadow's next started intent for
 * notifications, and the ActivityManager shadow for clearing storage. The steps run in order, as
 * the experimental item appears only after the version taps.
 */
package app.profile.preferences

import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import app.config.AppSettings
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The preferences screen, opened from the profile tab's Settings row. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun themeIsKeptNotificationsOpenAndTheVersionRevealsExperimentalItems() {
        val app = AppDriver()
        app.signIn("olga@romashka.test", "olga123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tapRow(app.activity.getString(R.string.profile_section_settings))
        app.waitFor("preferences") { app.activity.topScreen as? PreferencesScreen }

        app.tapRow(app.activity.getString(R.string.pref_theme), nested = true)
        val dialog = app.waitFor("theme dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        val list = dialog.listView
        // The dark entry's index is found by comparing each adapter item's text with the
        // theme_dark string, and that index picks the child view, position and id for the click.
        val dark = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == app.activity.getString(R.string.theme_dark) }
        list.performItemClick(list.getChildAt(dark), dark, list.adapter.getItemId(dark))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        val settings = org.koin.core.context.GlobalContext.get().get<AppSettings>()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, settings.appTheme)
        // Once the chosen mode is checked, the stored theme is set back to -1.
        settings.appTheme = -1

        app.tapRow(app.activity.getString(R.string.pref_notifications), nested = true)
        // Robolectric records the intent the row starts instead of opening system settings, so its
        // action is read from the activity's shadow.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)

        val version = app.activity.getString(R.string.pref_version)
        // Scrolls the lists until the version row shows the manifest's version name, which also
        // brings the row into view for the taps.
        app.waitFor("the manifest's version") { app.scrollLists("Quateto: 1.0") }
        // Six more taps on the version row make the experimental items appear.
        repeat(6) { app.tapRow(version, nested = true) }
        app.tapRow("Очистка хранилища", nested = true)
        val activityManager = app.activity.getSystemService(android.app.ActivityManager::class.java)
        // The ActivityManager shadow records the request to clear the app's user data, which the
        // storage item makes.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared)
    }
}
