/*
 * Drives the products section end to end through AppDriver: each test creates or checks data
 * through the HTTP API helper, signs in as the admin, reaches the products tabs from the profile
 * menu and then acts on views found by their text. The private row helper finds a list row by
 * walking up from a matching TextView to the RecyclerView's direct child, scrolling the lists
 * while it is absent, and tapRow clicks that row and idles. Saves and deletes reach the server
 * asynchronously, so their results are polled through the API rather than read once.
 */
package app.products

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.main.MainController
import app.product.viewmodel.ProductHostScreen
import app.products.create.CreateProductScreen
import app.products.screen.ProductsTabsScreen
import android.widget.EditText
import com.google.android.material.appbar.MaterialToolbar
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.apiCall
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Products and services against the server stand-in: the lists, the card and the create form. */
@RunWith(RobolectricTestRunner::class)
class ProductsTest {

    /**
     * Runs after every test, whether it passed or failed, so the driver is always ended.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** A call to the stand-in's API as the admin. */
    private fun api(method: String, path: String, body: String? = null) = apiCall(method, path, body)

    /** Signs in as the admin and opens "Товары и услуги" from the profile menu. */
    private fun AppDriver.openProducts() {
        signIn("admin@romashka.test", "admin123")
        // The bottom menu exists only once MainController is on top, so this wait must come before
        // the click on the next line; sign-in gets up to 20 s.
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        tapRow(activity.getString(R.string.profile_section_products))
        waitFor("products") { activity.topScreen as? ProductsTabsScreen }
    }

    /** The row of the list that shows [text]. */
    private fun AppDriver.row(text: String): View = waitFor("row '$text'") {
        // Takes the first shown TextView whose text is exactly [text], skipping one whose parent
        // is a platform Toolbar so a screen title does not count as a row; if none shows, the
        // lists are scrolled and null makes waitFor try again.
        views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text && it.parent !is android.widget.Toolbar }
            ?.let { var v = it; while (v.parent !is RecyclerView) v = v.parent as View; v }
            ?: null.also { scrollLists(text) }
    }

    /**
     * Idling after the click lets the screen it opens settle before the next step looks for views.
     */
    private fun AppDriver.tapRow(text: String) = row(text).performClick().also { idle() }

    @Test
    fun productsAreGroupedByLetterAndDeletedFromTheLongPressMenu() {
        // The product is created before the app starts, so it is already in the list's first load;
        // its id is read from the response body's data.id.
        val (_, created) = api("POST", "customer_items", """{"customer_item":{"name":"Ящик для инструментов","price":1500,"units":"шт"}}""")
        val id = JSONObject(created).getJSONObject("data").getLong("id")
        val app = AppDriver()
        app.openProducts()
        app.row("Ноутбук Lenovo ThinkPad")
        // Each group of the A-Z list starts with its letter.
        app.row("Н")
        app.row("Я")

        // The long press opens the row's menu; its delete entry and then the confirmation are
        // tapped by their string texts.
        app.row("Ящик для инструментов").performLongClick()
        app.idle()
        app.tap(app.activity.getString(R.string.product_list_material_menu_delete))
        app.tap(app.activity.getString(R.string.product_delete_confirm))
        // waitFor needs a non-null value, so the lambda yields true only once no shown view
        // carries the name.
        app.waitFor("row gone") { if (app.withText("Ящик для инструментов") == null) true else null }
        // The row goes as the request leaves; the server answers 404 once it has deleted it.
        assertEquals(404, app.waitFor("deleted on the server") { api("GET", "customer_items/$id").first.takeIf { it == 404 } })

        // A search keeps the matching rows only.
        app.activity.findViewById<View>(R.id.menu_search).performClick()
        // The SearchView exists only after the menu click, so it is polled for rather than looked
        // up once.
        val search = app.waitFor("search") { app.views().filterIsInstance<androidx.appcompat.widget.SearchView>().firstOrNull { it.isShown } }
        search.setQuery("Lenovo", false)
        app.waitFor("searched") { app.withText("Принтер HP LaserJet")?.let { null } ?: app.withText("Ноутбук Lenovo ThinkPad") }
    }

    @Test
    fun productCardSavesAFieldShowsItsDealsAndDeletes() {
        val (_, created) = api("POST", "customer_items", """{"customer_item":{"name":"Стол офисный","price":7000,"units":"шт"}}""")
        val id = JSONObject(created).getJSONObject("data").getLong("id")
        val app = AppDriver()
        app.openProducts()
        app.tapRow("Стол офисный")
        app.waitFor("card") { app.activity.topScreen as? ProductHostScreen }

        // The action button makes the fields editable; a field is saved when it loses focus.
        app.waitForView<View>(R.id.fab).performClick()
        // The name field is recognised as a shown, enabled EditText holding the current name,
        // which holds only once the action button has made the fields editable.
        val name = app.waitFor("name field") { app.views().filterIsInstance<EditText>().firstOrNull { it.isShown && it.isEnabled && it.text.toString() == "Стол офисный" } }
        // Focusing first makes the later clearFocus a real loss of focus, which is what triggers
        // the save.
        name.requestFocus()
        name.setText("Стол письменный")
        name.clearFocus()
        // The API body is polled until it carries the new name, since the save is sent in the
        // background.
        app.waitFor("saved") { api("GET", "customer_items/$id").second.takeIf { it.contains("Стол письменный") } }

        app.tap(app.activity.getString(R.string.product_tab_deals))
        // The deals tab shows its empty-state text, as this new product is in no deal.
        app.waitFor("deals tab") { app.withText(app.activity.getString(R.string.entity_deals_empty_customer_product)) }

        // The delete entry is run through the toolbar menu directly, with no flags.
        app.activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.product_menu_delete, 0)
        app.tap(app.activity.getString(R.string.product_delete_confirm))
        app.waitFor("card closed") { app.activity.topScreen as? ProductsTabsScreen }
        // The card has closed by now, so the 404 is read once rather than polled.
        assertEquals(404, api("GET", "customer_items/$id").first)
    }

    @Test
    fun productIsCreatedAndOpensAnEmptyNameShowsTheServersMessage() {
        val app = AppDriver()
        app.openProducts()
        app.waitForView<View>(R.id.createButton).performClick()
        app.waitFor("form") { app.activity.topScreen as? CreateProductScreen }

        // Submitting with an empty name must bring back the server's error text, not a local
        // check.
        app.tap(app.activity.getString(R.string.product_create_button))
        app.waitFor("name error") { app.withText("Введите название") }

        // The form's shown EditTexts are taken in layout order: the first is the name, the second
        // the price, and at least three must show before they are filled.
        val fields = app.waitFor("fields") { app.views().filterIsInstance<EditText>().filter { it.isShown }.toList().takeIf { it.size >= 3 } }
        fields[0].setText("Шкаф для документов")
        fields[1].setText("12500")
        app.tap(app.activity.getString(R.string.product_create_button))
        app.waitFor("card") { app.activity.topScreen as? ProductHostScreen }
        val products = api("GET", "customer_items?type=product&query=Шкаф").second
        // The response body is the assertion's message, so a failure shows what the server
        // returned.
        assertTrue(products, products.contains("Шкаф для документов") && products.contains("12500"))
        // Back on the list, the new product has its row; so has one created elsewhere meanwhile.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.row("Шкаф для документов")
        // This product is created only after the list is shown, so row() waiting for it proves the
        // list picks up changes made on the server.
        api("POST", "customer_items", """{"customer_item":{"name":"Шкаф для одежды","price":9000,"units":"шт"}}""")
        app.row("Шкаф для одежды")
    }
}

