/*
 * Tests the long-press menu of rows in the all-tasks list. taskAction signs in, opens the tasks
 * tab, selects the tab whose title starts with "Все задачи", and finds the row by its exact text.
 * It then long-presses the row and taps the menu entry named by a string resource. None of the
 * tasks is created here; tasks 38000 to 38002 and the client call must already exist on the
 * server. Each test waits for the screen the action leads to and compares ids.
 */
package app.tasks2

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.topScreen
import com.google.android.material.tabs.TabLayout
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import messenger.ChatScreen
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The task menu of the tasks list: the due date set from it, the linked discussion, deal and client opened. */
@RunWith(RobolectricTestRunner::class)
class TaskLinksTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Opens the menu of the task showing [content] on the all-tasks tab and taps [action]. */
    private fun AppDriver.taskAction(content: String, action: Int) {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_tasks).performClick()
        val tasks = waitFor("tasks tab") { tabScreens().firstOrNull { it is ChatTasksFragment } as? ChatTasksFragment }
        val tabs = tasks.view!!.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString().startsWith("Все задачи") }.view.performClick()
        idle()
        // The match needs a shown text view whose text equals the content exactly. When there is
        // none yet, every shown list scrolls by half its height and the block returns null, so the
        // next poll looks further down.
        var row: View = waitFor("the task") {
            views().firstOrNull { it is TextView && it.isShown && it.text.toString() == content }
                ?: null.also { views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }
        // Climbs to the RecyclerView's direct child so the long click lands on the whole row.
        while (row.parent !is RecyclerView) row = row.parent as View
        // The menu appears on a long click; a plain click on the row would open the task itself.
        row.performLongClick()
        idle()
        // Menu entries are found by their visible label, so the resource id is first resolved to
        // its text.
        tap(activity.getString(action))
    }

    @Test
    fun theDueDateIsSetFromTheTaskMenu() {
        val app = AppDriver()
        app.taskAction("Срок из списка 38000", R.string.task_action_edit_due_date)
        val manager = (app.activity as FragmentActivity).supportFragmentManager
        val date = app.waitFor("date picker") { manager.findFragmentByTag("DatePicker") as? DatePickerDialog }
        // Picks day 20 in 2031 on the date picker, and notifyOnDateListener delivers that choice
        // as if it were confirmed. The time picker then opens and is confirmed with its preset
        // time.
        date.onDayOfMonthSelected(2031, 11, 20)
        date.notifyOnDateListener()
        app.idle()
        val time = app.waitFor("time picker") { manager.findFragmentByTag("time") as? TimePickerDialog }
        time.notifyOnDateListener()
        val due = app.waitFor("the new due date on the server") {
            // Polls until the stored due_at starts with 2031, then parses it. Only the day of
            // month is asserted, and it must be 20.
            api("GET", "tasks/38000").optString("due_at").takeIf { it.startsWith("2031") }?.let { DateTime.parse(it) }
        }
        assertEquals(20, due.toLocalDate().dayOfMonth)
    }

    @Test
    fun theLinkedDiscussionOpens() {
        val app = AppDriver()
        app.taskAction("Обсуждение из списка 38001", R.string.task_action_open_discussion)
        val chat = app.waitFor("the discussion") { app.activity.topScreen as? ChatScreen }
        // The discussion opens as chat 2, the chat linked to task 38001.
        assertEquals(2L, ChatScreen.getChatId(chat))
    }

    @Test
    fun theLinkedDealOpens() {
        val app = AppDriver()
        app.taskAction("Сделка из списка 38002", R.string.task_action_open_deal)
        val chat = app.waitFor("the deal's chat") { app.activity.topScreen as? ChatScreen }
        // The deal opens as chat 11, the chat linked to task 38002.
        assertEquals(11L, ChatScreen.getChatId(chat))
    }

    @Test
    fun theLinkedClientOpens() {
        val app = AppDriver()
        app.taskAction("Позвонить Ивану Петрову по поставке", R.string.task_action_open_client)
        val card = app.waitFor("client card") { app.activity.topScreen as? client.screen.ClientHostScreen }
        assertEquals(1L, card.screenParameters.id)
        // The client's phone number appearing shows that the card loaded the client's data as well
        // as its id.
        app.waitFor("the client's phone") { app.withText("+79031112233") }
    }
}
