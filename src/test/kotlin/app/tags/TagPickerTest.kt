/*
 * Checks the deals filter's tag picker on the kanban board with two deals created through the API,
 * one carrying tag property 22000 and one without it. The test opens the filter from the toolbar,
 * picks "Опт" in the tag list, applies the filter and sees that only the tagged deal shows. It
 * then renames both deals as another user and checks that the live update keeps the filter: the
 * tagged deal's new name appears and the untagged one's never does. Both deals are deleted through
 * the API at the end.
 */
package app.tags

import android.view.View
import androidx.appcompat.widget.Toolbar
import app.tags.available.AvailableTagsScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagPickerTest {
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** A tag picked in the deals filter leaves only the deals that carry it, also as deals change. */
    @Test
    fun picker() {
        // The stamp makes both deal names unique to this run.
        val stamp = System.nanoTime()
        val tagged = api("POST", "deals", """{"deal":{"name":"Оптовая $stamp","stage_id":1},"properties":[{"id":22000,"value":[22001]}]}""").getLong("id")
        val untagged = api("POST", "deals", """{"deal":{"name":"Без тега $stamp","stage_id":1}}""").getLong("id")
        val app = AppDriver()
        app.signInAtKanban()
        // The untagged deal must show before filtering, so its later absence is due to the filter
        // alone.
        app.waitFor("the untagged deal") { app.withText("Без тега $stamp") }
        // The filter item exists only once the toolbar menu is inflated, so it is awaited before
        // the item's action runs.
        app.waitFor("filter action") { app.activity.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.filter) }
        app.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.filter, 0)
        app.waitFor("filter") { app.activity.topScreen as? deals.kanban.filter.FilterScreen }
        app.waitFor("tags field") { app.activity.findViewById<View>(R.id.tagsActionButton)?.takeIf { it.isShown } }.performClick()
        app.idle()
        app.waitFor("picker") { app.activity.topScreen as? AvailableTagsScreen }
        app.tapRow("Опт", nested = true)
        // The action button confirms the picked tag and goes back to the filter.
        app.waitForView<View>(R.id.fab).performClick()
        app.idle()
        app.waitFor("filter again") { app.activity.topScreen as? deals.kanban.filter.FilterScreen }
        app.waitFor("chip") { app.withText("Опт") }
        app.tap(app.activity.getString(R.string.deals_filter_apply))
        app.waitFor("the tagged deal") { app.withText("Оптовая $stamp") }
        assertEquals(null, app.withText("Без тега $stamp"))
        // Another user's edits reach the column live; the untagged deal's stays out of it.
        api("PUT", "deals/$untagged", """{"deal":{"name":"Без тега, изменена $stamp"}}""", user = "maria")
        api("PUT", "deals/$tagged", """{"deal":{"name":"Оптовая, изменена $stamp"}}""", user = "maria")
        app.waitFor("the tagged deal's new name") { app.withText("Оптовая, изменена $stamp") }
        assertEquals(null, app.withText("Без тега, изменена $stamp"))
        // Both deals are deleted on the server once the checks have passed.
        api("DELETE", "deals/$tagged")
        api("DELETE", "deals/$untagged")
    }
}
