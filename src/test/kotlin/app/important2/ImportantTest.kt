package app.important2

import androidx.appcompat.app.AlertDialog
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Important messages, opened by their link: grouped under their chat's name; a row's "remove" takes it off, its undo puts it back. */
@RunWith(RobolectricTestRunner::class)
class ImportantTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun importantMessagesAreGroupedByChatAndRemovedWithUndo() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.openLink("quateto://chat/21000/important")
        app.waitFor("important") { app.activity.topScreen as? ImportantScreen }
        app.waitFor("chat header") { app.withText("Запуск продукта") }
        val text = "Готовим план запуска"
        val before = ShadowDialog.getLatestDialog()
        app.tapRow(text, nested = true)
        val dialog = app.waitFor("dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== before && it.isShowing } }
        dialog.listView.performItemClick(null, 1, 1L)
        app.idle()
        // The undo snackbar shows once the server has taken the message off the list.
        val undo = app.waitFor("undo") { app.withText(app.activity.getString(R.string.important_undo)) }
        app.waitFor("the row gone") { if (app.withText(text) == null) true else null }
        app.waitFor("off the server") { if (!important(21001)) true else null }
        undo.performClick()
        app.idle()
        app.waitFor("restored") { app.withText(text) }
        app.waitFor("on the server again") { if (important(21001)) true else null }
    }

    /** Whether the admin's important messages on the server hold message [id]. */
    private fun important(id: Long): Boolean {
        val list = api("GET", "important_messages").getJSONArray("data")
        return (0 until list.length()).any { list.getJSONObject(it).getJSONObject("message").getLong("id") == id }
    }
}
