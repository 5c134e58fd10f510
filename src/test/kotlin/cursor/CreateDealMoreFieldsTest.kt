/*
 * Makes a one-stage funnel and a string custom property for deals through the API. It then uses
 * the deal form to pick that funnel and fill the property, and checks that the saved deal sits in
 * the funnel's stage and holds the value. The finally block deletes the property and the funnel
 * even when the UI part fails, so later runs do not see them. Names carry a nanoTime suffix, so
 * lookups by name match only this run's objects.
 */
package cursor

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signInAtKanban
import co.quateto.gap.topScreen
import messenger.ChatScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The deal form's custom field and its funnel picker: the new deal holds the field's value and lands in the picked funnel's stage. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class CreateDealMoreFieldsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aDealTakesItsCustomFieldAndThePickedFunnelsStage() {
        val funnelName = "Воронка формы " + System.nanoTime()
        // The response lists the funnel's stages; the id of its only stage is where the new deal
        // must land.
        val funnel = api("POST", "funnels", """{"funnel":{"name":"$funnelName","stage_names":["Этап формы"]}}""")
        val stage = funnel.getJSONArray("stages").getJSONObject(0).getLong("id")
        val fieldName = "Источник " + System.nanoTime()
        // The PUT answers with the properties in a data array; the id of the first entry is the
        // one matched on the deal below.
        val property = api("PUT", "custom_properties", """{"entity_type":"Deal","properties":[{"name":"$fieldName","data_type":"string"}]}""")
            .getJSONArray("data").getJSONObject(0).getLong("id")
        try {
            val app = AppDriver()
            app.signInAtKanban()
            app.waitFor("new-deal button") { app.activity.findViewById<View>(R.id.fab)?.takeIf { it.isShown } }.performClick()
            app.idle()
            app.waitFor("deal form") { app.activity.topScreen as? CreateDealScreen }
            // The funnel picker is the form's last spinner but one.
            val spinners = {
                app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height) }
                app.idle()
                app.views().filterIsInstance<Spinner>().filter { it.isShown }.toList()
            }
            // Each poll re-runs the spinners lambda, which scrolls and then collects again, until
            // at least two spinners are shown; the second from last is taken.
            val funnelPicker = app.waitFor("funnel picker") { spinners().takeIf { it.size >= 2 }?.let { it[it.size - 2] } }
            // The position is found by the adapter item's text containing the funnel name; first()
            // throws if the funnel is not listed.
            val position = (0 until funnelPicker.adapter.count).first { funnelPicker.adapter.getItem(it).toString().contains(funnelName) }
            funnelPicker.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            funnelPicker.setSelection(position)
            app.idle()
            // Once the funnel is picked, the form must show that funnel's only stage.
            app.waitFor("the picked funnel's stage") { app.withText("Этап формы") }

            app.waitFor("the custom field") {
                // The custom field is the TextInputLayout whose hint equals the property name; a
                // null editText keeps waitFor polling.
                app.views().filterIsInstance<com.google.android.material.textfield.TextInputLayout>()
                    .firstOrNull { it.isShown && it.hint?.toString() == fieldName }?.editText
            }.setText("Выставка")
            app.idle()
            val name = "Сделка с доп. полем " + System.nanoTime()
            // The earlier scrolling moved the name field out of view, so every list goes back to
            // its top before the first shown EditText is taken.
            app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollToPosition(0) }
            app.idle()
            app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown } }.setText(name)
            app.idle()
            app.activity.findViewById<View>(R.id.i).performClick()
            app.waitFor("the new deal's chat", 20_000) { app.activity.topScreen as? ChatScreen }
            // The deal is looked up under the new funnel's stage id, so it is found only if the
            // funnel pick reached the server.
            val deals = api("GET", "preview/deals?stage_id=$stage&limit=1000").getJSONArray("data")
            val deal = (0 until deals.length()).map { deals.getJSONObject(it) }.first { it.getString("name") == name }
            val properties = deal.getJSONArray("properties")
            // The property entry is matched by the id the PUT returned; its value is compared as
            // text, since get() returns Any.
            val value = (0 until properties.length()).map { properties.getJSONObject(it) }.first { it.getLong("id") == property }
            assertEquals("Выставка", value.get("value").toString())
            api("DELETE", "deals/${deal.getLong("id")}")
        } finally {
            // An entry with the property's id and deleted:true removes the property before the
            // funnel itself is deleted.
            api("PUT", "custom_properties", """{"entity_type":"Deal","properties":[{"id":$property,"deleted":true}]}""")
            api("DELETE", "funnels/${funnel.getLong("id")}")
        }
    }
}
