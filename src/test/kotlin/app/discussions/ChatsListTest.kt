/*
 * Drives the chats tab and checks what the user does there against the server. Chats are set up
 * through a small REST helper that signs its calls as a chosen user and fails on any status but
 * 200. The app is driven through extension helpers on the driver: they open the tab, open and
 * close the toolbar search, and long-press a list row. The search helpers idle the main looper
 * past the search view's delay, so later waits see the filtered list. The first test needs its
 * steps in order: the long-press actions work on the row the search left showing, and the row only
 * disappears once the search is closed.
 */
package app.discussions

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.tabScreens
import co.quateto.gap.topScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The chats tab: the list, pull to refresh, its search, and the long-press actions, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatsListTest {

    /**
     * Ends the driver after each test, pass or fail.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun refreshShowsANewChatAndSearchFindsItAndLongPressPinsMutesAndArchivesIt() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.openChats()
        app.waitFor("Общий чат") { app.withText("Общий чат") }

        // Another user makes a chat with us in it: the list shows it once pulled to refresh.
        val name = "Склад h2-" + System.nanoTime()
        // The chat is made as another user with member id 1 in it, so it only reaches this list
        // when the list asks the server again.
        val chatId = Rest("maria")
            .call("POST", "chats", """{"chat":{"name":"$name","member_ids":[1]}}""").getJSONObject("data").getLong("id")
        // setRefreshing would not call the listener, so the test reads the layout's private
        // listener field and calls onRefresh itself, as a pull would.
        val refresh = app.activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        app.waitFor("the new chat") { app.withText(name) }

        app.search(name.substringAfter(" "))
        // Waits until the new chat shows and the seeded general chat is gone, which proves the
        // list is filtered and not just scrolled.
        app.waitFor("only the found chat") { app.withText(name)?.takeIf { app.withText("Общий чат") == null } }

        app.longPress(name)
        app.tap(app.activity.getString(R.string.chat_action_pin))
        val admin = Rest("admin")
        app.waitFor("pinned on the server") { admin.call("GET", "chats/$chatId").takeIf { it.getBoolean("favorited") } }

        app.longPress(name)
        app.tap(app.activity.getString(R.string.chat_action_mute))
        app.waitFor("muted on the server") { admin.call("GET", "chats/$chatId").takeIf { it.getBoolean("muted") } }

        app.longPress(name)
        app.tap(app.activity.getString(R.string.chat_action_archive))
        // Archiving asks for confirmation: the wait finds the latest AlertDialog once it is
        // showing, then presses its positive button.
        app.waitFor("confirm") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // optBoolean is used because the field may be absent, which reads as false and keeps the
        // wait going.
        app.waitFor("archived on the server") { admin.call("GET", "chats/$chatId").takeIf { it.optBoolean("archived") } }
        // Search results ignore live updates; once the search closes, the list has no archived chat.
        app.closeSearch()
        // Unit stands in as a non-null result, so the wait ends only once no view shows the name.
        app.waitFor("row gone") { Unit.takeIf { app.withText(name) == null } }
    }

    @Test
    fun searchWithoutMatchesShowsTheEmptySearchState() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.openChats()
        // Waits for a shown list with at least one item, so the empty state below comes from the
        // search and not from an empty tab.
        val list = app.waitFor("chats") { app.activity.findViewById<RecyclerView>(R.id.list)?.takeIf { it.isShown && (it.adapter?.itemCount ?: 0) > 0 } }
        app.search("нет-такого-чата-" + System.nanoTime())
        val empty = app.activity.findViewById<View>(R.id.empty)
        app.waitFor("empty state") { empty.takeIf { it.isShown } }
        // The list must be hidden while the empty state shows.
        assertFalse(list.isShown)
    }

    /** A chat whose last message is only a file, with no text, is listed. */
    @Test
    fun aChatWhoseLastMessageIsOnlyAFileIsListed() {
        val name = "Файлы h2-" + System.nanoTime()
        val maria = Rest("maria")
        val chatId = maria.call("POST", "chats", """{"chat":{"name":"$name","member_ids":[1]}}""").getJSONObject("data").getLong("id")
        maria.call("POST", "messages?chat_id=$chatId", """{"message":{"files":[{"key":"uploads/act.pdf","name":"act.pdf","file_type":"file","size":1024}]}}""")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.openChats()
        app.waitFor("the chat's row") { app.withText(name) }
    }

    /** Back while the search is open only closes the search: the chats tab stays, with its list. */
    @Test
    fun backWithTheSearchOpenOnlyClosesTheSearch() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.openChats()
        app.waitFor("Общий чат") { app.withText("Общий чат") }
        app.search("Общий")
        // The back press must be taken by the expanded search: the activity must not be finishing
        // and the list must come back.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertFalse(app.activity.isFinishing)
        val list = app.waitFor("the chats list") { app.activity.findViewById<RecyclerView>(R.id.list)?.takeIf { it.isShown && app.withText("Общий чат") != null } }
        // Checks that the chats tab's search item ended up collapsed, not just that some screen is
        // shown.
        assertTrue(app.tabScreens().any { it is DiscussionsScreen && it.view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.menu_search)?.isActionViewExpanded == false })
        assertTrue(list.adapter!!.itemCount > 0)
    }

    /**
     * Taps the bottom menu's chats item once the main screen is up. The sign-in wait gets 20 s.
     */
    private fun AppDriver.openChats() {
        waitFor("main", 20_000) { activity.topScreen as? app.main.MainController }
        activity.findViewById<View>(R.id.menu_main_item_discussions).performClick()
        idle()
    }

    /** Opens the toolbar's search and types [query]; the search view waits 800 ms before it asks. */
    private fun AppDriver.search(query: String) {
        val item = waitFor("search item") {
            views().filterIsInstance<androidx.appcompat.widget.Toolbar>().filter { it.isShown }
                .firstNotNullOfOrNull { it.menu.findItem(R.id.menu_search) }
        }
        // Expanding first creates the SearchView. setQuery with false types the text without
        // submitting it.
        item.expandActionView()
        (item.actionView as SearchView).setQuery(query, false)
        // 900 ms on the main looper runs the 800 ms delay to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
    }

    /** Closes the toolbar's search, which clears its query. */
    private fun AppDriver.closeSearch() {
        // firstNotNullOf throws if no shown toolbar has the search item. Collapsing clears the
        // query, and the idle lets the list reload.
        views().filterIsInstance<androidx.appcompat.widget.Toolbar>().filter { it.isShown }
            .firstNotNullOf { it.menu.findItem(R.id.menu_search) }.collapseActionView()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
    }

    /** Long-presses the list row that shows [text]. */
    private fun AppDriver.longPress(text: String) {
        var row: View = waitFor(text) { withText(text) }
        // Climbs to the direct child of the RecyclerView, the row that takes the long click.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performLongClick()
        idle()
    }

    /** The stand-in's REST API as one user. */
    private class Rest(private val user: String) {
        /**
         * Every call asserts status 200, so a failed setup stops the test right there instead of
         * at a later wait.
         */
        fun call(method: String, path: String, body: String? = null): JSONObject {
            val (code, answer) = apiCall(method, path, body, user)
            assertEquals(200, code)
            return JSONObject(answer)
        }
    }
}
