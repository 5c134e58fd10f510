/*
 * Edits a deal opened by its deep link and polls the REST API for the result. One test adds a tag
 * through the Сегмент row's tags action and the available-tags screen; the other sets the cost in
 * the deal's form. openNewDeal makes the deal and opens it. rowWith finds a list row by its exact
 * text, scrolling the shown lists until it appears.
 */
package app.deal.details

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.tags.available.AvailableTagsScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A deal's details, opened by its link: a tag added to its "Сегмент" field and its cost edited, both saved on the server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class DealFieldsEditTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Signs in and opens the details of a new deal named [name]; gives its id. */
    private fun AppDriver.openNewDeal(name: String): Long {
        val id = api("POST", "deals", """{"deal":{"name":"$name","stage_id":1}}""").getLong("id")
        signIn("admin@romashka.test", "admin123")
        android.app.Instrumentation().callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://deals/$id/details")))
        idle()
        waitFor("deal details", 20_000) { activity.topScreen as? DealDetailsScreen }
        return id
    }

    /** The row of a shown list that holds [text], its lists scrolled until it shows. */
    private fun AppDriver.rowWith(text: String): View = waitFor("row '$text'") {
        (views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
            ?: null.also { views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) }; idle() })
            ?.let { var row: View = it; while (row.parent !is RecyclerView) row = row.parent as View; row }
    }

    @Test
    fun aTagAddedFromTheDetailsIsOnTheServer() {
        val app = AppDriver()
        val id = app.openNewDeal("Тег из деталей " + System.nanoTime())
        // The tags button is looked up inside the Сегмент row rather than across the screen, where
        // several rows may carry the same id.
        app.rowWith("Сегмент").findViewById<View>(R.id.tagsActionButton).performClick()
        app.idle()
        app.waitFor("available tags") { app.activity.topScreen as? AvailableTagsScreen }
        app.rowWith("Опт").performClick()
        app.idle()
        app.waitForView<View>(R.id.fab).performClick()
        app.idle()
        app.waitFor("the tag on the server") {
            // While the deal has no properties array, the block yields null and the wait goes on.
            val properties = api("GET", "deals/$id").optJSONArray("properties") ?: return@waitFor null
            (0 until properties.length()).map { properties.getJSONObject(it) }.firstOrNull { it.getLong("id") == 22000L }
                ?.takeIf { it.getJSONArray("value").toString().contains("22001") }
        }
        api("DELETE", "deals/$id")
    }

    @Test
    fun theDetailsLinkShowsTheDealAndAnEditedCostIsSaved() {
        val app = AppDriver()
        val name = "Стоимость из деталей " + System.nanoTime()
        val id = app.openNewDeal(name)
        // Seeing the deal's name in a shown EditText confirms that the link opened this deal.
        app.waitFor("the deal's name") { app.views().filterIsInstance<android.widget.EditText>().firstOrNull { it.isShown && it.text.toString() == name } }
        val save = app.waitForView<View>(R.id.save)
        // save is clicked once before the cost field is searched and again after the new cost is
        // entered; both clicks use the same view reference.
        save.performClick()
        app.idle()
        val cost = app.activity.getString(R.string.deal_cost_title)
        // The cost field is found by its TextInputLayout hint, matched against the deal_cost_title
        // string.
        app.waitFor("the cost field") {
            app.views().filterIsInstance<TextInputLayout>().firstOrNull { it.isShown && it.hint?.toString() == cost }?.editText
        }.setText("4200")
        app.idle()
        save.performClick()
        // optDouble gives NaN for a missing deal_cost, and NaN never equals 4200.0, so only a
        // saved cost ends the wait.
        app.waitFor("the new cost on the server") { api("GET", "deals/$id").takeIf { it.optDouble("deal_cost") == 4200.0 } }
        api("DELETE", "deals/$id")
    }
}
