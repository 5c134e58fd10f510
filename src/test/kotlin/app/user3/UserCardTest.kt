package app.user3

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A user's card, opened from the profile tab's actions (the IdHolder parcel through UserDeeplinkHandler). */
@RunWith(RobolectricTestRunner::class)
class UserCardTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    /** The card's row showing [text] (the profile tab's own contact rows stay shown under the sheet). */
    private fun AppDriver.row(text: String): View = waitFor("row '$text'") {
        views((activity.topScreen as UserScreen).view!!).firstOrNull { it is TextView && it.isShown && it.text.toString().replace(Regex("[^+\\w@.]"), "") == text && it.parent is RecyclerView }
    }

    @Test
    fun ownCardCopiesTheNicknameAndOpensPhoneAndEmail() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.waitForView<View>(R.id.edit).performClick()
        app.idle()
        app.tap(app.activity.getString(R.string.profile_open_action))
        app.waitFor("card") { app.activity.topScreen as? UserScreen }
        app.row("ivanova").performClick()
        app.idle()
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        app.waitFor("copied") { clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.takeIf { it == "ivanova" } }

        // Phone and e-mail rows open the dialer and the mail app.
        app.row("+79161234502").performClick()
        assertEquals("tel:+79161234502", app.waitFor("dial") { shadowOf(app.activity).nextStartedActivity }.data.toString())
        app.row("maria@romashka.test").performClick()
        assertEquals("mailto:maria@romashka.test", app.waitFor("mail") { shadowOf(app.activity).nextStartedActivity }.data.toString())
    }
}
