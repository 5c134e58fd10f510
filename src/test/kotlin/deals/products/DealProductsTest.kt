package deals.products

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.Toolbar
import co.quateto.gap.AppDriver
import co.quateto.gap.api
import co.quateto.gap.R
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.google.android.material.button.MaterialButton
import messenger.ChatScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A deal's products, opened from its chat's widget: one picked and added, the total shown, then removed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DealProductsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * The length of the data array is the number of products on the deal, read straight from the
     * server.
     */
    private fun productsOf(deal: Long) = api("GET", "deals/$deal/customer_items").getJSONArray("data")

    @Test
    fun aPickedProductIsAddedWithItsTotalAndRemoved() {
        val deal = api("POST", "deals", """{"deal":{"name":"Товары ${System.nanoTime()}","stage_id":1}}""").getLong("id")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        // The link is delivered to the running activity through callActivityOnNewIntent, the path
        // a new intent would take.
        Intent(Intent.ACTION_VIEW, Uri.parse("quateto://deals/$deal")).let { android.app.Instrumentation().callActivityOnNewIntent(app.activity, it) }
        app.waitFor("the deal's chat") { app.activity.topScreen as? ChatScreen }
        app.waitFor("the products widget") {
            // The widget is found by the drawable resource its icon was created from, read through
            // Robolectric's drawable shadow.
            app.views().filterIsInstance<MaterialButton>().firstOrNull { it.isShown && shadowOf(it.icon).createdFromResId == R.drawable.ic_customer_items }
        }.performClick()
        app.waitFor("deal products") { app.activity.topScreen as? DealProductsScreen }

        app.waitForView<View>(R.id.addButton).performClick()
        app.tap(app.activity.getString(R.string.deal_products_select_products))
        app.tapRow("Принтер HP LaserJet", nested = true)
        app.waitForView<View>(R.id.submitButton).performClick()
        app.waitFor("back on the products") { app.activity.topScreen as? DealProductsScreen }
        // The product counts as added only once the server lists exactly one item for the deal.
        app.waitFor("the product on the server") { productsOf(deal).takeIf { it.length() == 1 } }
        app.waitFor("the total in the subtitle") {
            // The subtitle must start with the total's label and contain 24; a null subtitle keeps
            // the wait going.
            app.activity.findViewById<Toolbar>(R.id.toolbar).subtitle?.toString()?.takeIf { it.startsWith("Итого") && it.contains("24") }
        }

        val row = app.waitFor("the product's row") { app.withText("Принтер HP LaserJet") }
        // Parents are walked up from the text until the view whose parent is the RecyclerView, so
        // the long click lands on the row itself.
        generateSequence(row) { it.parent as? View }.first { it.parent is androidx.recyclerview.widget.RecyclerView }.performLongClick()
        app.tap(app.activity.getString(R.string.deal_products_remove))
        app.waitFor("no product on the server") { productsOf(deal).takeIf { it.length() == 0 } }
        api("DELETE", "deals/$deal")
    }

    /** After the activity is recreated (a theme or language switch), the rebuilt screen still shows the server's error: the deal was deleted meanwhile. */
    @Test
    fun anErrorIsShownAfterTheScreenIsRebuilt() {
        val products = api("GET", "customer_items?type=product").getJSONArray("data")
        // The product's id is found by name in the product list; first() throws if it is absent.
        val printer = (0 until products.length()).map { products.getJSONObject(it) }.first { it.getString("name") == "Принтер HP LaserJet" }.getLong("id")
        val deal = api("POST", "deals", """{"deal":{"name":"Товары ${System.nanoTime()}","stage_id":1}}""").getLong("id")
        // The deal gets this product with amount 1 before the app opens, so the screen starts with
        // one row.
        api("PATCH", "deals/$deal", """{"products":[{"id":$printer,"amount":1}],"services":[]}""")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? app.main.MainController }
        app.openLink("quateto://deals/$deal")
        app.waitFor("the deal's chat") { app.activity.topScreen as? ChatScreen }
        app.waitFor("the products widget") {
            app.views().filterIsInstance<MaterialButton>().firstOrNull { it.isShown && shadowOf(it.icon).createdFromResId == R.drawable.ic_customer_items }
        }.performClick()
        val screen = app.waitFor("deal products") { app.activity.topScreen as? DealProductsScreen }
        app.waitFor("the product's row") { app.withText("Принтер HP LaserJet") }

        // recreate() rebuilds the activity; app.activity keeps pointing at the old one.
        app.activity.recreate()
        // The same screen object counts as rebuilt once its view is shown again and its activity
        // is no longer the driver's old activity.
        val rebuilt = app.waitFor("the rebuilt screen") { screen.view?.takeIf { it.isShown && screen.activity !== app.activity } }
        // Text is searched under the rebuilt view's root, since a search through app.activity
        // would look at the old activity.
        fun shown(text: String) = app.views(rebuilt.rootView).firstOrNull { it is android.widget.TextView && it.isShown && it.text.toString() == text }
        val row = app.waitFor("the product's row again") { shown("Принтер HP LaserJet") }
        // The deal is deleted before the remove is tapped, so the remove request fails on the
        // server.
        api("DELETE", "deals/$deal")
        generateSequence(row) { it.parent as? View }.first { it.parent is androidx.recyclerview.widget.RecyclerView }.performLongClick()
        app.tap(app.activity.getString(R.string.deal_products_remove))
        // The error text has to appear in the rebuilt screen's views.
        app.waitFor("the server's error") { shown("Не найдено") }
    }
}
