/*
 * Each test creates a funnel with named stages through the API and reaches its stage list through
 * openStages. openStages signs in, opens the funnel's settings from the funnels sheet and taps the
 * stages row. The first test reorders by calling the ItemTouchHelper callback directly and waits
 * for the new order on the server. The second creates a stage, renames it, picks another colour
 * swatch and attaches a deal. It then deletes the stage through the successor dialog and checks
 * that the deal moved to the first remaining stage. The stages helper rereads the funnel on each
 * call, so every wait sees the server's current data.
 */
package funnel.stage

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.dortanex.DortaNexScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.R
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import funnel.screen.FunnelScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A funnel's stages: reordered by drag, created, renamed, recoloured and deleted into a successor. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class StagesTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The funnel's stages on the server, in their order: name to id. */
    private fun stages(funnelId: Long) = api("GET", "funnels/$funnelId").getJSONArray("stages")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    /** Opens the stage list of the funnel [name]: its settings from the funnels sheet, then the stages row. */
    private fun AppDriver.openStages(name: String): RecyclerView {
        signInAtKanban()
        waitFor("funnel switcher") { activity.findViewById<View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
        val list = waitFor("funnels list") { activity.findViewById<RecyclerView>(R.id.funnelsList) }
        val title = waitFor("funnel in the sheet") { views(list).firstOrNull { it is android.widget.TextView && it.isShown && it.text.toString() == name } }
        generateSequence(title) { it.parent as? View }.first { it.parent == list }.findViewById<View>(R.id.actions).performClick()
        tap(activity.getString(R.string.funnel_action_edit))
        waitFor("funnel settings") { activity.topScreen as? FunnelScreen }
        tapRow(activity.getString(R.string.funnel_stages_title), nested = true)
        waitFor("stages screen") { activity.topScreen as? DortaNexScreen }
        // Waits for more than one child, so rows are bound before their adapter positions are
        // used.
        return waitFor("stages list") { activity.findViewById<RecyclerView>(R.id.stagesList)?.takeIf { it.isShown && it.childCount > 1 } }
    }

    @Test
    fun theLastStageDraggedToTheTopComesFirstOnTheServer() {
        val name = "Порядок " + System.nanoTime()
        val id = api("POST", "funnels", """{"funnel":{"name":"$name","stage_names":["Первый","Второй","Третий"]}}""").getLong("id")
        val app = AppDriver()
        val list = app.openStages(name)
        // The last stage's text shows that all three rows are present before positions 0 and 2 are
        // looked up.
        app.waitFor("the stages") { app.withText("Третий") }
        // As the drag handle does: the row is picked up, moved over the first row, and let go.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // mCallback is a private field of ItemTouchHelper, so it is read by reflection.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Moves the holder at position 2 onto position 0, as a drag over the first row would
        // report it.
        callback.onMove(list, list.findViewHolderForAdapterPosition(2)!!, list.findViewHolderForAdapterPosition(0)!!)
        // Idle selection ends the drag, as releasing the row does. The server order is only
        // awaited after this call.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        // Third first, with the other two keeping their order: one drag moves one row.
        app.waitFor("the new order on the server") { stages(id).map { it.getString("name") }.takeIf { it == listOf("Третий", "Первый", "Второй") } }
        api("DELETE", "funnels/$id")
    }

    @Test
    fun aStageIsCreatedEditedAndDeletedIntoItsSuccessor() {
        val name = "Этапы " + System.nanoTime()
        val id = api("POST", "funnels", """{"funnel":{"name":"$name","stage_names":["Первый","Второй"]}}""").getLong("id")
        val app = AppDriver()
        app.openStages(name)

        app.activity.findViewById<View>(R.id.addStageButton).performClick()
        app.waitFor("new stage screen") { app.activity.topScreen as? StageScreen }
        app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown } }.setText("Новый")
        app.tap(app.activity.getString(R.string.stage_create))
        // The created stage's JSON is kept for its id and color_id, which the colour and deletion
        // steps compare against.
        val created = app.waitFor("the stage on the server") { stages(id).firstOrNull { it.getString("name") == "Новый" } }
        app.waitFor("back on the stages") { app.activity.topScreen as? DortaNexScreen }

        // Renamed when the name field loses focus; recoloured by a tap on another swatch.
        app.tapRow("Новый", nested = true)
        app.waitFor("stage screen") { app.activity.topScreen as? StageScreen }
        // Focus is taken before the edit, so clearFocus triggers the save described above.
        val field = app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown && it.text.toString() == "Новый" } }
        field.requestFocus()
        field.setText("Новый этап")
        field.clearFocus()
        app.waitFor("the new name on the server") { stages(id).firstOrNull { it.getString("name") == "Новый этап" } }
        // Swatches are the shown ImageViews that share a parent with the color_flow view.
        val swatches = app.views().filterIsInstance<ImageView>().filter { it.isShown && it.parent == app.activity.findViewById<View>(R.id.color_flow).parent }.toList()
        // Treating swatch index i as colour i + 1, this picks the first other colour. For color_id
        // 1, index 0 gives 1 and is skipped, so index 1 is clicked. For any other color_id, index
        // 0 is clicked.
        val other = swatches.indices.first { it + 1 != created.getInt("color_id") }
        swatches[other].performClick()
        // Matches the stage by id, since the wait looks for the same stage with a changed
        // color_id.
        app.waitFor("the new colour on the server") { stages(id).firstOrNull { it.getLong("id") == created.getLong("id") && it.getInt("color_id") != created.getInt("color_id") } }

        // A deal placed on the stage lets the test see where deletion moves it.
        val deal = api("POST", "deals", """{"deal":{"name":"Сделка этапа","stage_id":${created.getLong("id")}}}""").getLong("id")
        val toolbar = app.activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        app.waitFor("delete item") { toolbar.menu.findItem(R.id.action_delete)?.takeIf { it.isVisible } }
        toolbar.menu.performIdentifierAction(R.id.action_delete, 0)
        // The positive button confirms the dialog. The assertion below expects the deal in the
        // funnel's first remaining stage.
        app.waitFor("successor dialog") { org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        app.waitFor("the stage gone from the server") { stages(id).takeIf { it.none { s -> s.getString("name") == "Новый этап" } } }
        // Reads the deal after the stage is gone. Its deal_stage_id must equal the id of the first
        // stage the server still lists.
        assertEquals(stages(id).first().getLong("id"), api("GET", "deals/$deal").getLong("deal_stage_id"))
        api("DELETE", "deals/$deal")
        api("DELETE", "funnels/$id")
    }
}
