package app.client

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.tasks2.ChatTasksFragment
import client.screen.ClientHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.topScreen
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A task's linked client opens from the tasks list's task menu. */
@RunWith(RobolectricTestRunner::class)
class TaskClientLinkTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun theTaskMenuOpensTheLinkedClientsCard() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_tasks).performClick()
        val tasks = app.waitFor("tasks tab") { app.tabScreens().firstOrNull { it is ChatTasksFragment } as? ChatTasksFragment }
        val tabs = tasks.view!!.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString().startsWith("Все задачи") }.view.performClick()
        app.idle()
        var row: View = app.waitFor("the task") {
            // Tasks that earlier tests created may stand above it: the lists scroll on until it shows.
            app.views().firstOrNull { it is TextView && it.isShown && it.text.toString() == "Позвонить Ивану Петрову по поставке" }
                ?: null.also { app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performLongClick()
        app.idle()
        app.tap(app.activity.getString(R.string.task_action_open_client))
        val card = app.waitFor("client card") { app.activity.topScreen as? ClientHostScreen }
        assertEquals(1L, card.screenParameters.id)
        app.waitFor("the client's phone") { app.withText("+79031112233") }
    }
}
