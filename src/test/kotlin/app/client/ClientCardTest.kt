package app.client

import android.view.View
import androidx.appcompat.widget.Toolbar
import app.main.MainController
import client.screen.ClientHostScreen
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import com.belbero.ui.views.EmptyView
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The client card: opened from the clients list and by a link; its tabs, archive, delete, 403. */
@RunWith(RobolectricTestRunner::class)
class ClientCardTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Returns the same driver so calls can chain. The 20 second wait covers sign-in and the first
     * load of the main screen.
     */
    private fun AppDriver.signedIn(email: String = "admin@romashka.test", password: String = "admin123"): AppDriver {
        signIn(email, password)
        waitFor("main", 20_000) { activity.topScreen as? MainController }
        return this
    }

    /**
     * Opens the card's actions sheet. The sheet reads the client as it stands at the tap, and a
     * client being reloaded (a socket event) gives none: the tap is repeated then.
     */
    private fun AppDriver.openActions(card: ClientHostScreen) {
        // At most three tries, each waiting up to 3 seconds for the sheet's title, returning at
        // the first success. If all three fail it returns quietly, and the next tap fails instead.
        repeat(3) {
            card.view!!.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_actions, 0)
            if (runCatching { waitFor("actions sheet", 3_000) { withText("Действия с клиентом") } }.isSuccess) return
        }
    }

    /** Taps the card's tab titled [title]. */
    private fun AppDriver.selectTab(card: ClientHostScreen, title: String) {
        val tabs = card.view!!.findViewById<TabLayout>(R.id.tabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString() == title }.view.performClick()
        idle()
    }

    @Test
    fun clientsListRowOpensTheCardWithInfoTasksAndDeals() {
        paidPlan()
        val app = AppDriver().signedIn()
        // Contacts are reached through the main menu's profile item, then the contacts section,
        // found by its string resource.
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tap(app.activity.getString(R.string.profile_section_contacts))
        app.tapRow("Иван Петров", nested = true)
        val card = app.waitFor("client card") { app.activity.topScreen as? ClientHostScreen }
        app.waitFor("title") { card.view?.findViewById<Toolbar>(R.id.toolbar)?.title?.toString()?.takeIf { it == "Иван Петров" } }
        app.waitFor("info page") { app.withText("+79031112233") }
        app.selectTab(card, "Задачи")
        app.waitFor("the client's task") { app.withText("Согласовать смету с бухгалтерией") }
        app.selectTab(card, "Сделки")
        app.waitFor("the client's deal") { app.withText("Поставка оборудования") }
        app.screenshot("client-card")
    }

    @Test
    fun archiveAndDeleteAskFirstAndChangeTheServer() {
        val archivedName = "Архивный ${System.nanoTime()}"
        val deletedName = "Удаляемый ${System.nanoTime()}"
        // Both clients are created over the API before sign-in. Each run therefore opens cards
        // with known ids and names.
        val archived = api("POST", "clients", """{"client":{"full_name":"$archivedName"}}""").getLong("id")
        val deleted = api("POST", "clients", """{"client":{"full_name":"$deletedName"}}""").getLong("id")
        val app = AppDriver().signedIn()

        app.openLink("quateto://client/$archived")
        // The id check keeps a card left from an earlier step from passing. card is a var because
        // the delete half reuses it.
        var card = app.waitFor("card") { (app.activity.topScreen as? ClientHostScreen)?.takeIf { it.screenParameters.id == archived } }
        app.waitFor("loaded") { app.withText(archivedName) }
        app.waitFor("actions") { card.view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.menu_actions)?.takeIf { it.isVisible } }
        app.openActions(card)
        app.tap("В архив")
        app.waitFor("confirmation") { app.withText("Отправить клиента в архив?") }
        // The same label is tapped twice: first the sheet item, then the confirm button of the
        // dialog.
        app.tap("В архив")
        // optString gives an empty string for a missing key and the text null for a JSON null.
        // Only any other value counts as archived.
        app.waitFor("archived") { api("GET", "clients/$archived").getJSONObject("data").optString("archived_at").takeIf { it.isNotEmpty() && it != "null" } }
        app.waitFor("card closed") { if (app.activity.topScreen !is ClientHostScreen) true else null }

        app.openLink("quateto://client/$deleted")
        card = app.waitFor("card") { (app.activity.topScreen as? ClientHostScreen)?.takeIf { it.screenParameters.id == deleted } }
        app.waitFor("loaded") { app.withText(deletedName) }
        app.waitFor("actions") { card.view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.menu_actions)?.takeIf { it.isVisible } }
        app.openActions(card)
        app.tap("Удалить")
        app.waitFor("confirmation") { app.withText("Удалить клиента?") }
        app.tap("Удалить")
        // Deletion shows as a 404 in apiCall's first value, the HTTP status.
        app.waitFor("deleted") { if (apiCall("GET", "clients/$deleted").first == 404) true else null }
        app.waitFor("card closed") { if (app.activity.topScreen !is ClientHostScreen) true else null }
    }

    /** A client hidden from the user is not in her clients list, and its card by a link denies access. */
    @Test
    @Config(qualifiers = "h1000dp")
    fun aHiddenClientShowsTheAccessDeniedView() {
        val app = AppDriver().signedIn("maria@romashka.test", "maria123")
        app.activity.findViewById<View>(R.id.menu_main_item_profile).performClick()
        app.tap(app.activity.getString(R.string.profile_section_contacts))
        // "Закрытый клиент" would stand between these two.
        app.waitFor("the clients around it") { app.withText("Иван Петров")?.let { app.withText("Анна Соколова") } }
        assertEquals(null, app.withText("Закрытый клиент"))
        // The card opens without client data. Success is the visible EmptyView carrying the
        // access_denied text.
        app.openLink("quateto://client/16500")
        val card = app.waitFor("card") { app.activity.topScreen as? ClientHostScreen }
        app.waitFor("access denied") { card.view?.findViewById<EmptyView>(R.id.empty)?.takeIf { it.visibility == View.VISIBLE } }
        app.waitFor("its words") { app.withText(app.activity.getString(R.string.access_denied)) }
    }
}
