/*
 * Signs in as a user whose e-mail is unconfirmed and opens that user's edit screen by deep link.
 * It fires the link in the confirmation row directly through the row's movement method. The test
 * passes once the confirmation message is shown and the server's send count for user 96001 has
 * risen by exactly one. sends() reads that count.
 */
package app.user3

import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.widget.TextView
import app.main.MainController
import app.user.edit.UserEditScreen
import co.quateto.core.ui.view.LinkifyTextView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One's own profile with an unconfirmed e-mail: the row asks to confirm it, and its link resends the letter. */
@RunWith(RobolectricTestRunner::class)
class ConfirmEmailTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * optInt gives 0 when the confirmation_sends field is missing.
     */
    private fun sends() = api("GET", "friends?ids[]=96001").getJSONArray("data").getJSONObject(0).optInt("confirmation_sends")

    @Test
    fun theConfirmRowResendsTheLetter() {
        val app = AppDriver()
        app.signIn("pavel@romashka.test", "pavel123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.openLink("quateto://user/edit/96001")
        app.waitFor("edit screen") { app.activity.topScreen as? UserEditScreen }
        val text = app.activity.getString(R.string.confirm_email_text)
        val row = app.waitFor("confirm row") {
            app.views().filterIsInstance<LinkifyTextView>().firstOrNull { it.isShown && it.text.startsWith(text) }
        }
        // The count is read once the row is shown, so sends made while the screen opened are not
        // counted as the tap's.
        val before = sends()

        // A tap on the link: the movement method hands the link's span to the row's listener.
        val link = (row.text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java).single() }
        // dispatchUrlClick is not public, so it is reached by reflection. Calling it hands the
        // span to the row's listener the way a tap would, without working out touch coordinates.
        BetterLinkMovementMethod::class.java.getDeclaredMethod("dispatchUrlClick", TextView::class.java, ClickableSpan::class.java)
            .apply { isAccessible = true }.invoke(row.movementMethod, row, link)

        app.waitFor("message") { app.withText(app.activity.getString(R.string.user_edit_confirmation_sent, "pavel@romashka.test")) }
        // The count must be exactly one higher, so a single tap that sent twice would fail.
        app.waitFor("the letter asked for") { if (sends() == before + 1) true else null }
    }
}
