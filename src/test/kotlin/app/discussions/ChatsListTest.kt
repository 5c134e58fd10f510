package app.discussions

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The chats tab: the list, its search, and the long-press actions, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatsListTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun searchFindsAChatAndLongPressPinsAndArchivesIt() {
        val name = "Склад h2-" + System.nanoTime()
        val chatId = Rest("admin@romashka.test", "admin123")
            .call("POST", "chats", """{"chat":{"name":"$name","member_ids":[2]}}""").getJSONObject("data").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.openChats()
        app.waitFor("Общий чат") { app.withText("Общий чат") }

        app.search(name.substringAfter(" "))
        app.waitFor("only the found chat") { app.withText(name)?.takeIf { app.withText("Общий чат") == null } }

        app.longPress(name)
        app.tap(app.activity.getString(R.string.chat_action_pin))
        val admin = Rest("admin@romashka.test", "admin123")
        app.waitFor("pinned on the server") { admin.call("GET", "chats/$chatId").takeIf { it.getBoolean("favorited") } }

        app.longPress(name)
        app.tap(app.activity.getString(R.string.chat_action_archive))
        app.waitFor("confirm") { ShadowDialog.getLatestDialog() as? AlertDialog }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.waitFor("archived on the server") { admin.call("GET", "chats/$chatId").takeIf { it.optBoolean("archived") } }
        app.waitFor("row gone") { Unit.takeIf { app.withText(name) == null } }
    }

    @Test
    fun searchWithoutMatchesShowsTheEmptySearchState() {
        val app = AppDriver()
        app.signIn("maria@romashka.test", "maria123")
        app.openChats()
        app.waitFor("Общий чат") { app.withText("Общий чат") }
        app.search("нет-такого-чата-" + System.nanoTime())
        val empty = app.activity.findViewById<View>(R.id.empty)
        app.waitFor("empty state") { empty.takeIf { it.isShown } }
        assertNull(app.withText("Общий чат"))
    }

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
        item.expandActionView()
        (item.actionView as SearchView).setQuery(query, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
    }

    /** Long-presses the list row that shows [text]. */
    private fun AppDriver.longPress(text: String) {
        var row: View = waitFor(text) { withText(text) }
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performLongClick()
        idle()
    }

    /** The stand-in's REST API as one user. */
    private class Rest(email: String, password: String) {
        private val http = OkHttpClient()
        private val json = "application/json".toMediaType()
        private val token = JSONObject(http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
            .post("""{"user":{"email":"$email","password":"$password"}}""".toRequestBody(json)).build())
            .execute().body!!.string()).getString("jwt")

        fun call(method: String, path: String, body: String? = null): JSONObject {
            val response = http.newCall(Request.Builder().url("http://127.0.0.1:8080/api/v3/$path")
                .header("Authorization", "Bearer $token")
                .method(method, body?.toRequestBody(json)).build()).execute()
            assertEquals(200, response.code)
            return JSONObject(response.body!!.string())
        }
    }
}
