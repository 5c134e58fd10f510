/*
 * Drives the tasks tab: the counts in the tab titles, search, marking tasks done and undone, and
 * where undated tasks sit in the list. openTasksTab reaches the ChatTasksFragment, and selectTab
 * switches tabs by title prefix. page finds the view for a TaskFilter among the fragment's child
 * routers, so checkBoxOf and rowGone search a single page even when several pages hold views at
 * once. Server data is read and changed through API calls, and each effect in the UI is awaited by
 * polling.
 */
package app.tasks2

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.feed.item.DateHeaderItem2
import app.feed.item.TaskItem
import app.tasks.TaskFilter
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.topScreen
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.mikepenz.fastadapter.FastAdapter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The tasks tab as a user runs it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TasksTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    private fun AppDriver.openTasksTab(): ChatTasksFragment {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? app.main.MainController }
        activity.findViewById<View>(R.id.menu_main_item_tasks).performClick()
        return waitFor("tasks tab") { tabScreens().firstOrNull { it is ChatTasksFragment } as? ChatTasksFragment }
    }

    /** Taps the tab whose title starts with [title]. */
    private fun AppDriver.selectTab(screen: ChatTasksFragment, title: String) {
        val tabs = screen.view!!.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString().startsWith(title) }.view.performClick()
        idle()
    }

    /** The page of the tasks tab that lists [filter]. */
    private fun ChatTasksFragment.page(filter: TaskFilter): View? = childRouters.flatMap { it.backstack }
        .map { it.controller }.firstOrNull { it.args.getString("FILTER") == filter.name }?.view

    /** The check box in the row of [filter]'s page that shows [content]. */
    private fun AppDriver.checkBoxOf(screen: ChatTasksFragment, filter: TaskFilter, content: String): View {
        var row: View = waitFor("'$content'") {
            // The search is limited to the page's own views, so a row with the same text on
            // another page is not matched.
            screen.page(filter)?.let { page -> views(page).firstOrNull { it is TextView && it.text?.toString() == content } }
        }
        while (row.parent !is RecyclerView) row = row.parent as View
        // The row's checkBox is the control that marks the task done or undone.
        return row.findViewById(R.id.checkBox)
    }

    @Test
    fun tabsShowTheirTasksWithCountsAndSearchFiltersThem() {
        val app = AppDriver()
        val screen = app.openTasksTab()
        app.waitFor("my task") { app.withText("Согласовать смету с бухгалтерией") }
        val tabs = screen.view!!.findViewById<TabLayout>(R.id.tabs)
        val titles = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(4, titles.size)
        // per=1 keeps the reply small, since only the meta count is used. The first tab's title
        // must contain this count; for example, a count of 3 gives "Мои задачи (3)".
        val urgent = api("GET", "tasks?per=1").getJSONObject("meta").getInt("urgent_tasks_count")
        assertEquals(listOf("Мои задачи ($urgent)", "Поставленные мной", "Все задачи", "Выполненные"), titles)

        screen.view!!.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).expandActionView()
        app.idle()
        app.views().filterIsInstance<SearchView>().first().setQuery("смету", false)
        // idleFor moves the main looper's clock forward 900 ms, so messages posted with a delay up
        // to then run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        app.selectTab(screen, "Все задачи")
        app.waitFor("search result") { app.withText("Согласовать смету с бухгалтерией") }
        // Passes only once the other task's text is gone from the views, which shows the query
        // filters the list.
        app.waitFor("others filtered out") { if (app.withText("Позвонить Ивану Петрову по поставке") == null) true else null }

        screen.view!!.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).collapseActionView()
        // Clears the query so the completed tab is shown unfiltered.
        app.views().filterIsInstance<SearchView>().firstOrNull()?.setQuery("", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        app.selectTab(screen, "Выполненные")
        app.waitFor("completed task") { app.withText("Проверить оплату счёта") }
    }

    /** Waits until [filter]'s page shows no row with [content]. */
    private fun AppDriver.rowGone(screen: ChatTasksFragment, filter: TaskFilter, content: String) = waitFor("'$content' gone from $filter") {
        // Returns the page only when none of its text views shows the content. A page that does
        // not exist yet also yields null, so the wait continues.
        screen.page(filter)?.takeIf { page -> views(page).none { it is TextView && it.text?.toString() == content } }
    }

    @Test
    fun markingATaskDoneAndUndoneChangesItOnTheServerAndMovesItsRow() {
        val content = "Проверка отметки ${System.nanoTime()}"
        // Making user 1 the only performer places the task on the my-tasks page.
        val id = api("POST", "tasks", """{"task":{"content":"$content","performer_ids":[1]}}""").getLong("id")
        val app = AppDriver()
        val screen = app.openTasksTab()

        app.checkBoxOf(screen, TaskFilter.MY_TASKS, content).performClick()
        // optString gives an empty string for a missing field and "null" for a JSON null. Both
        // mean not done, so the poll waits for any other value.
        app.waitFor("done on the server") { api("GET", "tasks/$id").optString("done_at").takeIf { it.isNotEmpty() && it != "null" } }
        app.rowGone(screen, TaskFilter.MY_TASKS, content)

        app.selectTab(screen, "Выполненные")
        app.checkBoxOf(screen, TaskFilter.COMPLETED_TASKS, content).performClick()
        // isNull is true when done_at is missing or JSON null, meaning the task is open again.
        app.waitFor("undone on the server") { if (api("GET", "tasks/$id").isNull("done_at")) true else null }
        app.rowGone(screen, TaskFilter.COMPLETED_TASKS, content)
        app.selectTab(screen, "Мои задачи")
        // Waits for the row to come back on the my-tasks page.
        app.checkBoxOf(screen, TaskFilter.MY_TASKS, content)
        // Edited elsewhere: the row shows the new text.
        api("PUT", "tasks/$id", """{"task":{"content":"$content, изменено"}}""")
        // No UI action follows the PUT, so the new text has to reach the list without the test
        // reloading it.
        app.checkBoxOf(screen, TaskFilter.MY_TASKS, "$content, изменено")
    }

    /** An open task without a due date is listed after the dated ones: below their date header, not above it. */
    @Test
    fun tasksWithoutADueDateFollowTheDatedOnes() {
        // The stamp makes both task names unique and lets one search query find exactly these two.
        val stamp = System.nanoTime()
        api("POST", "tasks", """{"task":{"content":"Со сроком $stamp","performer_ids":[1],"due_at":"2031-05-20T12:00:00.000+03:00"}}""")
        api("POST", "tasks", """{"task":{"content":"Без срока $stamp","performer_ids":[1]}}""")
        val app = AppDriver()
        val screen = app.openTasksTab()
        screen.view!!.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).expandActionView()
        app.idle()
        app.views().filterIsInstance<SearchView>().first().setQuery("$stamp", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        // Items are read from the adapter rather than from views, so off-screen items count too.
        // The poll waits until two task items end with the stamp.
        val items = app.waitFor("both tasks listed") {
            val adapter = screen.page(TaskFilter.MY_TASKS)?.let { page -> app.views(page).filterIsInstance<RecyclerView>().firstOrNull()?.adapter as? FastAdapter<*> }
            adapter?.let { (0 until it.itemCount).map { i -> it.getItem(i) } }?.takeIf { list -> list.count { it is TaskItem && it.task.content.endsWith("$stamp") } == 2 }
        }
        val dated = items.filterIsInstance<TaskItem>().first { it.task.content == "Со сроком $stamp" }.task.dueAt!!.toLocalDate()
        val header = items.indexOfFirst { it is DateHeaderItem2 && it.date == dated }
        val undated = items.indexOfFirst { it is TaskItem && it.task.content == "Без срока $stamp" }
        // The header must exist and come before the undated task. Header 0, dated task 1 and
        // undated task 2 pass. An undated task at 0 with the header at 1 fails, and so does a
        // missing header at -1.
        assertTrue("date header at $header, undated task at $undated", header in 0 until undated)
    }
}
