/*
 * Runs the task screen end to end. A task is created through the API, opened from the tasks tab by
 * tapping its row, and changed on the screen. Each change is confirmed by polling the server until
 * it appears there. openTask and confirmDialog are shared steps. The second test instead opens an
 * already done task by deep link and checks that its controls are disabled.
 */
package app.task2

import android.content.DialogInterface
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.tasks.screen.TaskScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The task screen as a user runs it from the tasks tab, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaskScreenTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Opens the task showing [content] from the tasks tab, as a user taps its row. */
    private fun AppDriver.openTask(content: String): TaskScreen {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? app.main.MainController }
        activity.findViewById<View>(R.id.menu_main_item_tasks).performClick()
        waitFor("tasks tab") { tabScreens().firstOrNull { it is app.tasks2.ChatTasksFragment } }
        // The row may start off screen. While the text is not found, scrollLists is tried and the
        // poll repeats.
        var row: View = waitFor("'$content'") { withText(content) ?: scrollLists(content) }
        // Climbs from the matched text view to the RecyclerView's direct child, the whole row,
        // which is what gets clicked.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        idle()
        return waitFor("task screen") { activity.topScreen as? TaskScreen }
    }

    private fun AppDriver.confirmDialog(button: Int) {
        // Takes the most recently shown dialog, which must be an AlertDialog for getButton. button
        // is a DialogInterface constant such as BUTTON_POSITIVE.
        val dialog = waitFor("dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun fieldsAreSavedAsTheyChangeAPerformerIsRemovedAndTheTaskDeleted() {
        val content = "Детали задачи ${System.nanoTime()}"
        // Two performers, ids 1 and 2, are given so that one can be removed later and user 1 still
        // remains.
        val id = api("POST", "tasks", """{"task":{"content":"$content","performer_ids":[1,2]}}""").getLong("id")
        val app = AppDriver()
        val screen = app.openTask(content)
        // Priority: the user's choice in the spinner (a touch, then a row) is sent at once.
        val spinner = app.waitFor("priority field") { app.views(screen.view!!).filterIsInstance<Spinner>().firstOrNull() }
        spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        spinner.setSelection(2)
        // Spinner position 2 is expected to be stored as priority "3", one above the zero-based
        // position. The poll ends only when the server shows that value.
        app.waitFor("priority saved") { api("GET", "tasks/$id").optString("priority").takeIf { it == "3" } }

        app.waitFor("performer row") {
            // The performer rows are at the end of the screen's first list. Each poll scrolls that
            // list to its last item and idles so the rows get bound. Only then does it look for
            // the name.
            app.views(screen.view!!).filterIsInstance<RecyclerView>().first().let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
            app.idle()
            app.withText("Мария Иванова")
        }

        // A performer is removed through the row's action sheet.
        var row = app.withText("Мария Иванова")!!
        // Walks up from the name's text view until an ancestor holds the action button, which is
        // the row that owns it.
        while (row.findViewById<View>(R.id.actionButton) == null) row = row.parent as View
        row.findViewById<View>(R.id.actionButton).performClick()
        app.tap("Убрать из исполнителей")
        app.waitFor("performer removed") {
            // Passes only when exactly one performer remains and that performer is user 1. This
            // proves the second performer was the one removed.
            api("GET", "tasks/$id").getJSONArray("performer_ids").takeIf { it.length() == 1 && it.getLong(0) == 1L }
        }

        // Deleting asks first, then closes the screen.
        screen.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_task_delete_task, 0)
        app.confirmDialog(DialogInterface.BUTTON_POSITIVE)
        // apiCall returns the HTTP status as its first value, and 404 means the task no longer
        // exists. Any other status returns null, so waitFor keeps polling.
        app.waitFor("deleted on the server") { if (apiCall("GET", "tasks/$id").first == 404) true else null }
        app.waitFor("screen closed") { if (app.activity.topScreen !is TaskScreen) true else null }
    }

    /** A done task can't be edited: its link field's buttons are disabled with the form. */
    @Test
    fun aDoneTasksLinkButtonsAreDisabled() {
        // The task is created already done and given chat_id 2, so its link field has content to
        // show.
        val id = api("POST", "tasks", """{"task":{"content":"Сделано ${System.nanoTime()}","chat_id":2,"status":"done"}}""").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        app.openLink("quateto://task/$id")
        val check = app.waitForView<View>(R.id.checkButton)
        // Polls rather than checking once, because the button can stay enabled until the task has
        // loaded and the form is disabled.
        app.waitFor("the check button disabled") { if (!check.isEnabled) true else null }
    }
}
