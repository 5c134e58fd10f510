package app.feed3

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import app.feed.item.FeedItem
import app.main.MainController
import androidx.recyclerview.widget.RecyclerView
import co.quateto.core.misc.OnlineProvider
import com.mikepenz.fastadapter.FastAdapter
import org.junit.Assert.assertEquals
import org.koin.core.context.GlobalContext
import app.tasks.screen.TaskScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The feed, opened from the profile tab's feed row, against the stand-in's feed events. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun feedRowShowsTheEventsByKindSearchesAndATaskEventOpensTheTask() {
        paidPlan() // the clients and funnel kinds come with the CRM
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.idle()
        app.tapRow("Лента", nested = true)
        app.waitFor("feed tabs") { app.activity.topScreen as? FeedTabsScreen }
        // One tab per kind, and the seeded events on the first ("all") page
        app.waitFor("tasks tab") { app.withText("Задачи") }
        app.waitFor("client event") { app.withText("Входящий звонок от клиента") }
        // An event's row built once more equals the shown one, so the list can tell it unchanged
        val shown = app.views().filterIsInstance<RecyclerView>().mapNotNull { it.adapter as? FastAdapter<*> }
            .flatMap { adapter -> (0 until adapter.itemCount).map { adapter.getItem(it) } }.filterIsInstance<FeedItem>().first { it.subjectKey != null }
        assertEquals(shown, FeedItem.create(app.activity, shown.feed, null, GlobalContext.get().get<OnlineProvider>()))
        // The search asks the server again: only the matching event stays
        val tabs = app.activity.topScreen as FeedTabsScreen
        val search = tabs.view!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("звонок", false)
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)) }
        app.waitFor("task event filtered out") { if (app.withText("Задача «Подготовить договор» назначена") == null) true else null }
        app.waitFor("client event kept") { app.withText("Входящий звонок от клиента") }
        (search.actionView as SearchView).setQuery("", false)
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900)) }
        app.tapRow("Задача «Подготовить договор» назначена", nested = true)
        app.waitFor("task screen") { app.activity.topScreen as? TaskScreen }
    }
}
