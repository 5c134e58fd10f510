/*
 * Robolectric tests that create chats through the UI and then confirm the result by listing the
 * signed-in user's discussions from the server. openCreateChat signs in and reaches the
 * create-chat screen from the chats tab's button. tapRow picks users by their shown name, and
 * chats reads the server's list for whichever user a test needs. Chat names carry a nanoTime
 * suffix so each run finds only the chat it made itself.
 */
package app.chat.create

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating chats from the chats tab's button and channels from their deeplink, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CreateChatTest {

    /**
     * Runs AppDriver.end after every test in this class.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun oneUserGivesADirectChat() {
        val app = AppDriver().openCreateChat("olga@romashka.test", "olga123")
        app.tapRow("Мария Иванова")
        // With one user picked, confirming creates a personal chat named after that user, with no
        // title step.
        app.waitForView<View>(R.id.confirm).performClick()
        app.waitFor("direct chat on the server") {
            chats("olga").firstOrNull { it.optBoolean("personal") && it.getString("name") == "Мария Иванова" }
        }
    }

    @Test
    fun severalUsersAskForATitleAndAnEmptyOneShowsTheServersError() {
        val app = AppDriver().openCreateChat("dmitry@romashka.test", "dmitry123")
        app.tapRow("Мария Иванова")
        app.tapRow("Ольга Попова")
        app.waitForView<View>(R.id.confirm).performClick()
        // Tapping create with the title still empty should bring up the error text that waitFor
        // looks for next.
        app.waitForView<View>(R.id.createChatButton).performClick()
        app.waitFor("name error") { app.withText("Введите название") }
        val name = "Группа h2-" + System.nanoTime()
        app.type(R.id.chatTitle, name)
        app.activity.findViewById<View>(R.id.createChatButton).performClick()
        val chat = app.waitFor("group on the server") { chats("dmitry").firstOrNull { it.getString("name") == name } }
        assertFalse(chat.optBoolean("personal"))
        // The creator plus the two users picked.
        assertTrue(chat.getInt("members_count") == 3)
    }

    /** Back from the title step shows the users again with the confirm button, which leads to the title step again. */
    @Test
    fun backFromTheTitleStepShowsTheConfirmButtonAgain() {
        val app = AppDriver().openCreateChat("dmitry@romashka.test", "dmitry123")
        app.tapRow("Мария Иванова")
        app.tapRow("Ольга Попова")
        app.waitForView<View>(R.id.confirm).performClick()
        app.waitForView<View>(R.id.createChatButton)
        // Back goes through the activity's dispatcher, as the system back button would.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitForView<View>(R.id.usersHolder)
        app.waitForView<View>(R.id.confirm).performClick()
        app.waitForView<View>(R.id.createChatButton)
    }

    @Test
    fun channelDeeplinkCreatesAChannelByName() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        // A VIEW intent with the app's own link reaches the running activity.
        app.openLink("quateto://channel/create")
        val create = app.waitForView<View>(R.id.createButton)
        // The create button stays disabled until the name field has text.
        assertFalse("an empty name cannot be sent", create.isEnabled)
        val name = "Канал h2-" + System.nanoTime()
        app.type(R.id.nameInput, name)
        assertTrue(create.isEnabled)
        create.performClick()
        val channel = app.waitFor("channel on the server") { chats("maria").firstOrNull { it.getString("name") == name } }
        assertTrue(channel.getBoolean("channel"))
    }

    /**
     * apply returns the driver itself, so each test can continue with it.
     */
    private fun AppDriver.openCreateChat(email: String, password: String) = apply {
        signIn(email, password)
        waitFor("main", 20_000) { activity.topScreen as? app.main.MainController }
        activity.findViewById<View>(R.id.menu_main_item_discussions).performClick()
        waitForView<View>(R.id.fab).performClick()
        waitFor<CreateChatScreen>("create chat") { activity.topScreen as? CreateChatScreen }
    }

    /** Taps the list row that shows [text], scrolling the lists down until it shows. */
    private fun AppDriver.tapRow(text: String) {
        // Each time the text is not found, every shown RecyclerView scrolls down by half its
        // height, so later polls can reach rows further down the list.
        var row: View = waitFor(text) {
            withText(text) ?: null.also {
                views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) }
            }
        }
        // Climbs from the matched text view up to the RecyclerView's direct child, the row that
        // takes the click.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        // Runs what the click queued on the main looper before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The user's discussions as the stand-in holds them. */
    private fun chats(user: String): List<JSONObject> {
        // A single page of up to 500 discussions, as seen by the given user.
        val records: JSONArray = api("GET", "chats?type=discussion&per=500", user = user).getJSONArray("records")
        return (0 until records.length()).map { records.getJSONObject(it) }
    }
}
