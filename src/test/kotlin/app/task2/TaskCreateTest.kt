/*
 * Creates tasks through the tasks tab's creation form and checks what the server stored by calling
 * its API directly. openCreateForm signs in, switches to the tasks tab and taps the create button.
 * Each test then fills in the form or leaves it empty, submits it, and waits for the task screen
 * that opens. It reads the new task's id from that screen's arguments and fetches the task with
 * that id.
 */
package app.task2

import android.view.View
import app.tasks.screen.TaskScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Creating a task from the tasks tab, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TaskCreateTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** The screens shown: the activity's top screen and the main screen's tab screens. */
    private fun AppDriver.screens() = listOfNotNull(activity.topScreen) + tabScreens()

    /** Opens the creation form from the tasks tab's button. */
    private fun AppDriver.openCreateForm(): TaskCreateScreen {
        signIn("admin@romashka.test", "admin123")
        waitFor("main", 20_000) { activity.topScreen as? app.main.MainController }
        activity.findViewById<View>(R.id.menu_main_item_tasks).performClick()
        waitFor("tasks tab") { tabScreens().firstOrNull { it is app.tasks2.ChatTasksFragment } }
        waitForView<View>(R.id.createTask).performClick()
        idle()
        // The form may be the activity's top screen or one of the main screen's tab screens.
        // screens() searches both.
        return waitFor("creation form") { screens().filterIsInstance<TaskCreateScreen>().firstOrNull() }
    }

    @Test
    fun aTaskCreatedFromTheFormOpensAndIsOnTheServer() {
        val content = "Новая задача ${System.nanoTime()}"
        val app = AppDriver()
        app.openCreateForm()
        app.type(R.id.inputField, content)
        app.tap("Создать задачу")

        val screen = app.waitFor("new task opened") { app.screens().filterIsInstance<TaskScreen>().firstOrNull() }
        // The opened screen's TASK_ID argument is the id of the task just created. That id is the
        // only link between the UI and the server record.
        val id = screen.args.getLong("TASK_ID")
        val task = api("GET", "tasks/$id")
        assertEquals(content, task.getString("content"))
        // No performer was chosen in the form, yet the server is expected to list user 1 as the
        // first performer.
        assertEquals(1L, task.getJSONArray("performer_ids").getLong(0))
    }

    @Test
    fun anEmptyTextNamesTheTaskAfterItsKind() {
        val app = AppDriver()
        app.openCreateForm()
        // No text is typed, so choosing this kind and submitting must store the kind's label as
        // the task's content.
        app.tap("Встреча")
        app.tap("Создать задачу")

        val screen = app.waitFor("new task opened") { app.screens().filterIsInstance<TaskScreen>().firstOrNull() }
        assertEquals("Встреча", api("GET", "tasks/${screen.args.getLong("TASK_ID")}").getString("content"))
    }
}
