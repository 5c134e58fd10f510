/*
 * Checks ChatRepository inside a running, signed-in app. A first getChat reads from the server and
 * must leave the same value in the cache. A rename made by another user must then reach the cached
 * copy without a new read. A blank title must come back as a Failure that carries the server's
 * field error. Each test waits for MainController before taking the repository from Koin, and the
 * @After hook ends the driver, so the next test starts a fresh context.
 */
package app.chat2

import co.quateto.gap.AppDriver
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import com.belbero.networking.LoadResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The chat repository against the stand-in: server, cache, socket events and field errors. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Another user's change, made straight on the stand-in's REST API as that user. */
    private fun renameAs(user: String, chatId: Long, name: String) {
        // The PUT goes out with the other user's credentials, so the app only learns of it through
        // its socket. Any status other than 200 fails right here, not as a timeout in the wait
        // that follows.
        val rename = apiCall("PUT", "chats/$chatId", """{"chat":{"name":"$name"}}""", user)
        assertEquals(200, rename.first)
    }

    @Test
    fun readsThroughCacheAndServerAndFollowsSocketEvents() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        val chats = GlobalContext.get().get<ChatRepository>()

        val first = runBlocking { chats.getChat(2) }
        assertTrue(first is LoadResult.Success)
        assertEquals(first.data, chats.getCachedChat(2))

        renameAs("maria", 2, "Продажи и маркетинг")
        // The value is never read from the server again. Only a socket event can change the cached
        // name, so the wait polls getCachedChat until it does.
        app.waitFor("socket update") { chats.getCachedChat(2)?.takeIf { it.name == "Продажи и маркетинг" } }
    }

    @Test
    fun aRejectedEditGivesTheServersFieldErrors() {
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        val chats = GlobalContext.get().get<ChatRepository>()

        // A single space gives a title that is blank but not empty. single() fails unless the
        // server returns exactly one error, and that error must be on chat.name with code blank.
        val result = runBlocking { chats.editTitle(2, " ") }
        assertTrue(result is LoadResult.Failure)
        val error = (result as LoadResult.Failure).apiErrors.single()
        assertEquals("chat.name", error.field)
        assertEquals("blank", error.code)
    }
}
