package app.tags

import android.view.View
import androidx.appcompat.widget.Toolbar
import app.deals.kanban2.DealsKanbanScreen
import app.tags.available.AvailableTagsScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagPickerTest {
    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun picker() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("kanban", 20_000) { app.tabScreens().firstOrNull { it is DealsKanbanScreen } }
        app.waitFor("filter action") { app.activity.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.filter) }
        app.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.filter, 0)
        app.waitFor("filter") { app.activity.topScreen as? deals.kanban.filter.FilterScreen }
        app.waitFor("tags field") { app.activity.findViewById<View>(R.id.tagsActionButton)?.takeIf { it.isShown } }.performClick()
        app.idle()
        app.waitFor("picker") { app.activity.topScreen as? AvailableTagsScreen }
        app.tapRow("Опт", nested = true)
        app.waitForView<View>(R.id.fab).performClick()
        app.idle()
        app.waitFor("filter again") { app.activity.topScreen as? deals.kanban.filter.FilterScreen }
        app.waitFor("chip") { app.withText("Опт") }
    }
}
