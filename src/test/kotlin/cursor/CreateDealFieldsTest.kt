/*
 * Fills the deal form through the UI and then checks through the API what the new deal holds. It
 * picks a client and a product from sheets, types a name, note and cost, and chooses a stage; it
 * also makes a client from the form itself. The deal is found on the server by a name made unique
 * with System.nanoTime(), and everything the test made is deleted at the end. The row and field
 * helpers find form views by view-holder class or by position, and they retry through waitFor
 * until the view exists. The h1000dp qualifier gives a tall screen, so more form rows are laid out
 * at once.
 */
package cursor

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.attachment.field.ClientFieldItem
import app.attachment.field.ProductFieldItem
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import messenger.ChatScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The deal form with a picked client, product and stage, a note and a cost, or a client made from it: all on the new deal, which opens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CreateDealFieldsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The form's row of [holder] type; its outline takes the tap. */
    private fun AppDriver.row(holder: Class<*>): View = waitFor("row ${holder.simpleName}") {
        // Only children attached to shown lists are searched, and the holder class must match
        // exactly, so a row scrolled out of layout or a holder subclass is not found.
        views().filterIsInstance<RecyclerView>().filter { it.isShown }.flatMap { list ->
            (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
        }.firstOrNull { it.javaClass == holder }?.itemView
    }

    /** The [index]th text field of the deal form. */
    private fun AppDriver.field(index: Int): EditText = waitFor("field $index") {
        // Shown EditTexts under the top screen's view are counted in views() order; the tests use
        // 0 for the name, 1 for the note and 2 for the cost.
        activity.topScreen?.view?.let { root -> views(root).filterIsInstance<EditText>().filter { it.isShown }.drop(index).firstOrNull() }
    }

    /** Signs in as admin and opens the deal form from the kanban's new-deal button. */
    private fun openDealForm(): AppDriver {
        val app = AppDriver()
        app.signInAtKanban()
        // The button has to be shown before it is clicked; idle() then runs pending work so the
        // form can open.
        app.waitFor("new-deal button") { app.activity.findViewById<View>(R.id.fab)?.takeIf { it.isShown } }.performClick()
        app.idle()
        app.waitFor("deal form") { app.activity.topScreen as? CreateDealScreen }
        return app
    }

    @Test
    fun aDealIsCreatedWithItsClientProductNoteCostAndStage() {
        val app = openDealForm()

        app.row(ClientFieldItem.Holder::class.java).findViewById<View>(R.id.client_outline).performClick()
        // Sheet action 1 leads to the searchable pick list, while action 0, used in the second
        // test, opens the client form.
        app.sheetAction(1)
        app.type(R.id.searchField, "Соколова")
        app.tapRow("Анна Соколова", nested = true)
        // The submit button confirms the pick and returns to the form, where the client's name
        // must appear.
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("back on the form") { app.activity.topScreen as? CreateDealScreen }
        app.waitFor("the picked client") { app.withText("Анна Соколова") }

        // The product is picked the same way, through its row's outline and sheet action 1.
        app.row(ProductFieldItem.Holder::class.java).findViewById<View>(R.id.product_field_outline).performClick()
        app.sheetAction(1)
        app.tapRow("Принтер HP LaserJet", nested = true)
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("back on the form") { app.activity.topScreen as? CreateDealScreen }
        app.waitFor("the picked product") { app.withText("Принтер HP LaserJet") }

        // The nanoTime suffix keeps the name unique, so the lookup below finds this run's deal and
        // not one left by an earlier run.
        val name = "Сделка с полями " + System.nanoTime()
        app.field(0).setText(name)
        app.field(1).setText("Позвонить в пятницу")
        app.field(2).setText("1500")
        // The stage picker is the form's last spinner; the second stage is "Переговоры".
        val stage = app.waitFor("stage picker") {
            // Each waitFor pass scrolls every shown list down by its own height, so the lower rows
            // are laid out before the last shown spinner is taken.
            app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height) }
            app.idle()
            app.views().filterIsInstance<android.widget.Spinner>().filter { it.isShown }.lastOrNull()
        }
        // A down touch is sent before setSelection, as in the participants filter test, so the
        // spinner treats the selection as a user's pick.
        stage.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        stage.setSelection(1)
        app.idle()
        app.activity.findViewById<View>(R.id.i).performClick()
        app.waitFor("the new deal's chat", 20_000) { app.activity.topScreen as? ChatScreen }
        // The deal is searched for only among stage_id=2 deals with limit 1000, so first() throws
        // NoSuchElementException if it was saved under any other stage.
        val deals = api("GET", "preview/deals?stage_id=2&limit=1000").getJSONArray("data")
        val deal = (0 until deals.length()).map { deals.getJSONObject(it) }.first { it.getString("name") == name }
        // The deal's client ids must be exactly [2], its cost 1500 and its note the typed text.
        assertEquals(listOf(2L), deal.getJSONArray("client_ids").let { ids -> (0 until ids.length()).map { ids.getLong(it) } })
        assertEquals(1500.0, deal.getDouble("deal_cost"), 0.0)
        assertEquals("Позвонить в пятницу", deal.getString("note_content"))
        // The deal must have exactly one customer item, coming from the single product picked.
        assertEquals(1, api("GET", "deals/${deal.getLong("id")}/customer_items").getJSONArray("data").length())
        api("DELETE", "deals/${deal.getLong("id")}")
    }

    @Test
    fun aNewClientMadeFromTheFormIsTheDealsClient() {
        val app = openDealForm()
        app.row(ClientFieldItem.Holder::class.java).findViewById<View>(R.id.client_outline).performClick()
        // Action 0 opens ClientScreen, which is waited for before its first field gets the name.
        app.sheetAction(0)
        app.waitFor("the client form") { app.activity.topScreen as? client.screen.ClientScreen }
        val client = "Клиент из формы сделки ${System.nanoTime()}"
        app.field(0).setText(client)
        app.idle()
        app.waitForView<View>(R.id.createButton).performClick()
        app.waitFor("back on the form", 20_000) { app.activity.topScreen as? CreateDealScreen }
        // After the client is created, the form comes back and its client field must show the new
        // client's name.
        app.waitFor("the new client in the client field") { app.withText(client) }

        val name = "Сделка нового клиента " + System.nanoTime()
        app.field(0).setText(name)
        app.idle()
        app.activity.findViewById<View>(R.id.i).performClick()
        app.waitFor("the new deal's chat", 20_000) { app.activity.topScreen as? ChatScreen }
        // No stage is picked in this test, and the deal is expected among the stage_id=1 deals.
        val deals = api("GET", "preview/deals?stage_id=1&limit=1000").getJSONArray("data")
        val deal = (0 until deals.length()).map { deals.getJSONObject(it) }.first { it.getString("name") == name }
        // The first client id must belong to the client typed in the form; both the deal and the
        // client are deleted afterwards.
        val clientId = deal.getJSONArray("client_ids").getLong(0)
        assertEquals(client, api("GET", "clients/$clientId").getJSONObject("data").getString("full_name"))
        api("DELETE", "deals/${deal.getLong("id")}")
        api("DELETE", "clients/$clientId")
    }
}
