package app.feed3

import android.view.View
import app.main.MainController
import app.tasks.screen.TaskScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed, opened from the profile tab's feed row, against the stand-in's feed events. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun feedRowShowsTheEventsByKindAndATaskEventOpensTheTask() {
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
        app.tapRow("Задача «Подготовить договор» назначена", nested = true)
        app.waitFor("task screen") { app.activity.topScreen as? TaskScreen }
    }
}
