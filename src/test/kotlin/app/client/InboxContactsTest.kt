package app.client

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import client.screen.ClientHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import inbox.contacts.InboxContactsScreen
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A client's messenger contacts (InboxContactsScreen), reached from the client card: list and detach. */
@RunWith(RobolectricTestRunner::class)
class InboxContactsTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    private val http = OkHttpClient()

    private val token by lazy {
        val signIn = http.newCall(Request.Builder().url("http://127.0.0.1:8080/users/sign_in")
            .post("""{"user":{"email":"admin@romashka.test","password":"admin123"}}""".toRequestBody("application/json".toMediaType())).build()).execute()
        JSONObject(signIn.body!!.string()).getString("jwt")
    }

    private fun api(path: String, put: String? = null): String {
        val request = Request.Builder().url("http://127.0.0.1:8080/api/v3/$path").header("Authorization", "Bearer $token")
        if (put != null) request.put(put.toRequestBody("application/json".toMediaType()))
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    /** The ids in client 30010's messenger-contacts property. */
    private fun attached(): String = JSONObject(api("clients/30010")).getJSONObject("data").getJSONArray("properties").let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("field") == "interactive_inbox_contact_ids" }.getJSONArray("value").toString()
    }

    /** The list row that shows [text]. */
    private fun AppDriver.row(text: String): View {
        var view: View = waitFor("'$text'") {
            views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
                ?: null.also { views().filterIsInstance<RecyclerView>().filter { it.isShown }.forEach { it.scrollBy(0, it.height / 2) }; idle() }
        }
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    @Test
    fun theCardsMessengerContactsListAndOneDetaches() {
        api("clients/30010", """{"client":{"properties":[{"field":"interactive_inbox_contact_ids","value":[30011,30012]}]}}""")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("mp://client/30010")))
        app.idle()
        app.waitFor("card") { app.activity.topScreen as? ClientHostScreen }
        app.row("lebedeva_tg").performClick()
        app.idle()
        app.waitFor("contacts screen") { app.activity.topScreen as? InboxContactsScreen }
        app.waitFor("the other contact") { app.withText("+79035551212") }
        app.row("lebedeva_tg").performClick()
        app.idle()
        app.tap("Отвязать от клиента")
        app.waitFor("detached") { attached().takeIf { it == "[30012]" } }
    }
}
