package app.user3

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.user.edit.UserEditScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's card opened from the employees list or the analytics ranking (nickname copied, a discussion started), and one's own profile edited, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserCardTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun employeeRowOpensTheCardAndTheNicknameIsCopied() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.idle()
        // The profile menu's company row ("Компания ...")
        app.waitFor("company row") {
            app.views().firstOrNull { it is TextView && it.isShown && it.text.toString().startsWith("Компания") && it.parent is RecyclerView }
                ?: null.also { app.views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) } }
        }.let { var row = it; while (row.parent !is RecyclerView) row = row.parent as View; row.performClick() }
        app.idle()
        app.waitFor("company screen") { app.activity.topScreen as? company.screen.CompanyScreen }
        app.tapRow("Мария Иванова", nested = true)
        val card = app.waitFor("user card") { app.activity.topScreen as? UserScreen }
        app.waitFor("phone row") { app.views().firstOrNull { it is TextView && it.isShown && it.text.toString().filter(Char::isDigit).endsWith("9161234502") } }
        app.tapRow("ivanova", nested = true)
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ivanova", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        // Start a discussion with her: the card leaves once the server answers with the chat of the two
        card.view!!.findViewById<View>(R.id.openChat).performClick()
        app.waitFor("card closed") { app.activity.topScreen.takeIf { it !is UserScreen } }
        val chats = api("GET", "chats?user_ids[]=2&per=1000").getJSONArray("records")
        assertTrue((0 until chats.length()).any { chats.getJSONObject(it).getJSONArray("without_tag_member_ids").toString() == "[1,2]" })
    }

    @Test
    fun ownNameEditedIsSavedOnTheServer() {
        val app = AppDriver()
        app.signIn("olga@romashka.test", "olga123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        val name = "Оля" + System.nanoTime() % 1000
        try {
            val edit = Intent(Intent.ACTION_VIEW, Uri.parse("quateto://user/edit/4"))
            app.newIntent(edit)
            app.waitFor("edit screen") { app.activity.topScreen as? UserEditScreen }
            val first = app.waitFor("first name") {
                app.activity.findViewById<View>(R.id.first_name_input)?.takeIf { it.isShown }
                    ?.let { app.views(it).filterIsInstance<EditText>().firstOrNull() }
            }
            first.requestFocus()
            first.setText(name)
            first.clearFocus()
            app.idle()
            app.waitFor("the name on the server") {
                api("GET", "friends?ids[]=4", user = "olga").getJSONArray("data").getJSONObject(0).takeIf { it.getString("name") == name }
            }
        } finally {
            apiCall("PATCH", "profile", """{"user":{"name":"Ольга"}}""", "olga")
        }
    }
}
