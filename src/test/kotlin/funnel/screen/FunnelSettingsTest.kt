/*
 * Creates a funnel through the API and opens its settings with an AppDriver extension. The
 * extension signs in, opens the funnels sheet and clicks the actions button on the row whose title
 * matches the name. The test renames the funnel by focusing, editing and unfocusing its name
 * field, then waits for the server to return the new name. It then opens the deal fields screen,
 * taps one field row and waits until the funnel's custom property ids no longer include 22000.
 */
package funnel.screen

import android.view.View
import android.widget.EditText
import app.funnel.fields.FunnelFieldsScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.R
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A funnel's settings: renamed, and the deal fields it shows switched, both saved on the server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class FunnelSettingsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Opens the settings of the funnel [name] from the funnels sheet's row actions. */
    private fun AppDriver.openSettings(name: String): FunnelScreen {
        signInAtKanban()
        waitFor("funnel switcher") { activity.findViewById<View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
        val list = waitFor("funnels list") { activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.funnelsList) }
        // Matches exact text on a shown TextView inside the list only, so the same text elsewhere
        // on screen is ignored.
        val title = waitFor("funnel in the sheet") { views(list).firstOrNull { it is android.widget.TextView && it.isShown && it.text.toString() == name } }
        // Climbs from the title to the list's direct child, so the actions button clicked is on
        // this funnel's row.
        generateSequence(title) { it.parent as? View }.first { it.parent == list }.findViewById<View>(R.id.actions).performClick()
        tap(activity.getString(R.string.funnel_action_edit))
        return waitFor("funnel settings") { activity.topScreen as? FunnelScreen }
    }

    @Test
    fun renamesTheFunnelAndSwitchesTheFieldsItShows() {
        val name = "Переименуемая " + System.nanoTime()
        val id = api("POST", "funnels", """{"funnel":{"name":"$name","stage_names":["Этап"]}}""").getLong("id")
        val app = AppDriver()
        app.openSettings(name)
        // Keeps the unique prefix, so the new name is still distinct from other runs' funnels.
        val renamed = "$name 2"
        // The name is saved when its field loses focus.
        val field = app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown && it.text.toString() == name } }
        // Focus is taken before the text changes, so the following clearFocus counts as leaving
        // the field.
        field.requestFocus()
        field.setText(renamed)
        field.clearFocus()
        app.waitFor("the new name on the server") { api("GET", "funnels/$id").takeIf { it.optString("name") == renamed } }

        app.tapRow(app.activity.getString(R.string.funnel_fields_title), nested = true)
        app.waitFor("fields screen") { app.activity.topScreen as? FunnelFieldsScreen }
        // A tap on the field's row switches whether the funnel shows that field.
        app.tapRow("Сегмент", nested = true)
        app.waitFor("the field hidden on the server") {
            // A null array keeps the wait going. It ends only once the array exists and none of
            // its entries is 22000.
            api("GET", "funnels/$id").optJSONArray("custom_property_ids")?.takeIf { ids -> (0 until ids.length()).none { ids.getLong(it) == 22000L } }
        }
        api("DELETE", "funnels/$id")
    }
}
