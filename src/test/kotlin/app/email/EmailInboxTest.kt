/*
 * Opens the e-mail page from the main screen's tabs and checks two things. The mailbox filter,
 * once applied, leaves only inbox mail. Opening an e-mail in the reader marks it read on the
 * server. A paid plan with e-mail is switched on before sign-in, and the server's read flag is
 * polled rather than read once.
 */
package app.email

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.model.email.Mailbox
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The e-mail page: the mailbox filter, and the reader marking an e-mail read. */
@RunWith(RobolectricTestRunner::class)
class EmailInboxTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Reads the server's readed flag for the e-mail with this id.
     */
    private fun readed(id: Long): Boolean {
        return api("GET", "emails/$id").getJSONObject("data").getBoolean("readed")
    }

    private fun AppDriver.tapRow(text: String) {
        var row: View = waitFor("'$text'") { withText(text) }
        while ((row.parent as View) !is RecyclerView) row = row.parent as View
        row.performClick()
        idle()
    }

    @Test
    fun inboxFilterShowsOneMailboxAndTheReaderMarksRead() {
        paidPlan("email")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_leads).performClick()
        (app.waitFor("tab") { app.withText("Почта") }.parent as View).performClick()
        app.waitFor("sent e-mail") { app.withText("Re: Запрос счёта") }

        app.waitForView<View>(R.id.action_inbox_filter).performClick()
        app.waitFor("filter") { app.activity.topScreen as? InboxFilterScreen }
        val mailbox = app.waitForView<ReselectableSpinner>(R.id.mailboxSpinner)
        mailbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        mailbox.setSelection(Mailbox.INBOX.ordinal)
        app.activity.findViewById<View>(R.id.applyButton).performClick()
        // While the reply's subject is still shown, let turns it into null; only once it is gone
        // does the wait look for the original, so a list with both keeps waiting.
        app.waitFor("inbox only") { app.withText("Re: Запрос счёта")?.let { null } ?: app.withText("Запрос счёта") }

        app.tapRow("Запрос счёта")
        app.waitFor("reader") { app.activity.topScreen as? EmailScreen }
        // Polls until e-mail 1 reads as read on the server.
        app.waitFor("read on the server") { readed(1).takeIf { it } }
    }
}
