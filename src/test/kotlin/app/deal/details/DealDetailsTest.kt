package app.deal.details

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A deal's details link opens its fields; edited and saved, the new name is on the server. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class DealDetailsTest {

    @After
    fun stopKoin() = org.koin.core.context.stopKoin()

    @Test
    fun detailsLinkOpensTheDealAndSavesItsName() {
        val name = "Детали " + System.nanoTime()
        val id = api("POST", "deals", """{"deal":{"name":"$name","stage_id":1}}""").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        // The link arrives as a VIEW intent does on a device.
        android.app.Instrumentation().callActivityOnNewIntent(app.activity, Intent(Intent.ACTION_VIEW, Uri.parse("quateto://deals/$id/details")))
        app.idle()
        app.waitFor("deal details", 20_000) { app.activity.topScreen as? DealDetailsScreen }
        app.waitFor("the deal's name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown && it.text.toString() == name } }
        val save = app.activity.findViewById<View>(R.id.save)
        save.performClick()
        app.idle()
        val renamed = "$name изменена"
        app.views().filterIsInstance<EditText>().first { it.isShown && it.text.toString() == name }.setText(renamed)
        app.idle()
        save.performClick()
        app.waitFor("the new name on the server") { api("GET", "deals/$id").takeIf { it.optString("name") == renamed } }
    }
}
