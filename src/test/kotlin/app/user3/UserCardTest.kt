/*
 * Covers two ways into a user's card. The admin opens the company screen from the profile menu,
 * opens an employee's card from the list, copies the nickname by tapping its row, and starts a
 * chat whose members are checked on the server. Another user opens their own card from the profile
 * actions, edits the first name, and waits for the server to show it. A finally block resets that
 * name whether or not the test passes.
 */
package app.user3

import android.content.ClipboardManager
import android.content.Context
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's card opened from the employees list or the analytics ranking (nickname copied, a discussion started), and one's own profile edited from one's own card, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserCardTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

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
        // Only the digits are compared, so spaces, brackets or a leading plus in the displayed
        // phone do not matter. The digits must end with the ten given.
        app.waitFor("phone row") { app.views().firstOrNull { it is TextView && it.isShown && it.text.toString().filter(Char::isDigit).endsWith("9161234502") } }
        app.tapRow("ivanova", nested = true)
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Tapping the nickname row puts its text on the clipboard, and the first clip item must
        // equal it.
        assertEquals("ivanova", clipboard.primaryClip?.getItemAt(0)?.text?.toString())
        // Start a discussion with her: the card leaves for the chat of the two that the server answers with
        card.view!!.findViewById<View>(R.id.openChat).performClick()
        val chat = app.waitFor("the chat opened") { app.activity.topScreen as? messenger.ChatScreen }
        val members = api("GET", "chats/${messenger.ChatScreen.getChatId(chat)}").getJSONObject("data").getJSONArray("without_tag_member_ids")
        // The members array, written as JSON text, must be exactly [1,2]: two members, in that
        // order.
        assertEquals("[1,2]", members.toString())
    }

    @Test
    fun ownCardOpensTheEditAndTheEditedNameIsSavedOnTheServer() {
        val app = AppDriver()
        app.signIn("olga@romashka.test", "olga123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        // The suffix has at most three digits, so each run usually sets a name different from the
        // one stored.
        val name = "Оля" + System.nanoTime() % 1000
        try {
            // The profile tab's actions open one's own card, whose edit button opens the form.
            app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
            app.waitForView<View>(R.id.edit).performClick()
            app.tap(app.activity.getString(R.string.profile_open_action))
            val card = app.waitFor("own card") { app.activity.topScreen as? UserScreen }
            app.waitFor("the edit button") { card.view?.findViewById<View>(R.id.openFull)?.takeIf { it.isShown } }.performClick()
            app.waitFor("edit screen") { app.activity.topScreen as? UserEditScreen }
            val first = app.waitFor("first name") {
                app.activity.findViewById<View>(R.id.first_name_input)?.takeIf { it.isShown }
                    ?.let { app.views(it).filterIsInstance<EditText>().firstOrNull() }
            }
            // The field gets focus, then its text, then loses focus. The save is awaited only
            // after focus is cleared and the looper is idled.
            first.requestFocus()
            first.setText(name)
            first.clearFocus()
            app.idle()
            app.waitFor("the name on the server") {
                api("GET", "friends?ids[]=4", user = "olga").getJSONArray("data").getJSONObject(0).takeIf { it.getString("name") == name }
            }
        } finally {
            // The finally block resets the name to its fixed value even when a wait above fails.
            apiCall("PATCH", "profile", """{"user":{"name":"Ольга"}}""", "olga")
        }
    }
}
