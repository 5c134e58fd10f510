/*
 * Opens a deal's tag from its card and detaches it, with every check made on the server as well as
 * on screen. The deal is created through the API with one tag value in property 22000, then opened
 * directly by a deep link instead of through the lists. rowWith finds a row by its exact text,
 * scrolling shown lists by half their height until it appears, and the test repeatedly clicks the
 * same "Опт" row on successive screens: the card, the attached tags, the tag itself and then back.
 */
package app.tags

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.deal.details.DealDetailsScreen
import app.tags.attached.AttachedTagsScreen
import app.tags.screen.TagScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tags attached to a deal (its "Сегмент" property), opened from its card: a tag opened, then detached on the server. */
@RunWith(RobolectricTestRunner::class)
class AttachedTagsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The row of a shown list that holds [text], its lists scrolled until it shows. */
    private fun AppDriver.rowWith(text: String): View = waitFor("row '$text'") {
        (views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
            ?: null.also { views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) }; idle() })
            ?.let { var row: View = it; while (row.parent !is RecyclerView) row = row.parent as View; row }
    }

    @Test
    fun aDealsTagIsOpenedAndDetached() {
        // nanoTime makes the deal's name unique, so deals left over from other runs never match
        // it.
        val name = "Теги " + System.nanoTime()
        val id = api("POST", "deals", """{"deal":{"name":"$name","stage_id":1,"properties":[{"id":22000,"value":[22001]}]}}""").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        // The deep link is handed straight to onNewIntent, so the app opens the deal's details
        // without going through the lists.
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://deals/$id/details")))
        app.idle()
        app.waitFor("deal details", 20_000) { app.activity.topScreen as? DealDetailsScreen }
        // On the card the tag row opens the attached-tags screen; on that screen the same text
        // opens the tag itself.
        app.rowWith("Опт").performClick()
        app.idle()
        app.waitFor("attached tags") { app.activity.topScreen as? AttachedTagsScreen }

        app.rowWith("Опт").performClick()
        app.idle()
        app.waitFor("the tag") { app.activity.topScreen as? TagScreen }
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        app.waitFor("attached tags again") { app.activity.topScreen as? AttachedTagsScreen }

        app.rowWith("Опт").performLongClick()
        app.idle()
        // The sheet's second action detaches the tag.
        app.sheetAction(1)
        // Polls the deal until property 22000 is present with an empty value array; any other
        // state returns null and the wait goes on.
        app.waitFor("detached on the server") {
            val properties = api("GET", "deals/$id").getJSONArray("properties")
            (0 until properties.length()).map { properties.getJSONObject(it) }.firstOrNull { it.getLong("id") == 22000L }
                ?.takeIf { it.getJSONArray("value").length() == 0 }
        }
        // The list drops the tag's row only after the detach, which is checked last.
        app.waitFor("gone from the list") { if (app.withText("Опт") == null) true else null }
    }
}
