/*
 * Checks that the app's typing reaches other members over the socket. A raw OkHttp WebSocket,
 * signed in as maria, subscribes to the chat's room and records every frame. The app, signed in as
 * admin, then types into that chat until a "typing" frame naming the admin arrives. The socket is
 * closed in finally whether the wait succeeds or fails.
 */
package messenger

import co.quateto.gap.R
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

/** The chat's other members see that the signed-in user is typing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class OwnTypingTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun othersInTheChatSeeTheAdminTyping() {
        val http = OkHttpClient()
        // Signs in over HTTP for maria's JWT, which the socket URL passes as its token parameter.
        val maria = JSONObject(
            http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
                .post("""{"user":{"email":"maria@romashka.test","password":"maria123"}}""".toRequestBody("application/json".toMediaType())).build())
                .execute().body!!.string()
        ).getString("jwt")
        // A concurrent list, as OkHttp adds frames on its own thread while the test thread reads
        // them.
        val frames = CopyOnWriteArrayList<String>()
        val socket = http.newWebSocket(
            Request.Builder().url("ws://127.0.0.1:8080/socket.io/?EIO=3&transport=websocket&token=$maria").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames.add(text)
                }
            })
        try {
            // A Socket.IO event frame under Engine.IO 3; the room is joined before the app opens
            // the chat.
            socket.send("""42["subscribe","/chat/34001hT34001"]""")
            val app = openChat("Дежурства")

            var typed = 0
            app.waitFor("the admin's typing at Maria's socket") {
                // A new text on each attempt keeps changing the input, so each attempt can raise
                // another typing event.
                app.type(R.id.inputView, "Сейчас " + typed++)
                Thread.sleep(200)
                // Matched by the admin's display name inside a frame carrying the typing event.
                frames.firstOrNull { it.contains("\"typing\"") && it.contains("Алексей Смирнов") }
            }
        } finally {
            socket.close(1000, null)
        }
    }
}
