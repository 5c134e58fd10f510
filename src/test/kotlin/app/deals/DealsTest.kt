/*
 * Exercises the kanban deals tab on a paid plan. It covers stage names and the new-deal button, a
 * deal by another user appearing live, search, marking a deal won, filtering by state, the funnel
 * limit message and favouriting a funnel. openKanban signs in and, unless told not to, waits for a
 * seeded deal of the first stage, scrolling lists to it. Server calls go through the local api as
 * a second user, so the changes come from outside the app's own session. Tests that add funnels
 * delete them in finally blocks.
 */
package app.deals

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.paidPlan
import co.quateto.gap.signInAtKanban
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The deals tab against the stand-in: the kanban, a stage's deals and their actions. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class DealsTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** A call straight on the stand-in's REST API as [user] (maria: another user). */
    private fun api(method: String, path: String, body: String? = null, user: String = "maria") =
        co.quateto.gap.api(method, path, body, user)

    /**
     * Deals land in stage 1, the first stage, which openKanban waits on.
     */
    private fun createDeal(name: String) = api("POST", "deals", """{"deal":{"name":"$name","stage_id":1}}""").getLong("id")

    private fun openKanban(withDeals: Boolean = true): AppDriver {
        paidPlan()
        val app = AppDriver()
        app.signInAtKanban()
        if (withDeals) app.waitFor("a deal of the first stage") { app.withText("Поставка оборудования") ?: app.scrollLists("Поставка оборудования") }
        return app
    }

    @Test
    fun kanbanShowsStagesFollowsTheSocketAndSearches() {
        val app = openKanban()
        app.waitFor("funnel name") { app.withText("Продажи") }
        app.waitFor("stage tab") { app.withText("Переговоры") }
        assertEquals(View.VISIBLE, app.activity.findViewById<View>(R.id.fab).visibility)

        val name = "Живая сделка " + System.nanoTime()
        createDeal(name)
        // The deal is created by another user over the API, so only a live update can bring it
        // onto the open kanban.
        app.waitFor("the new deal from the socket") { app.withText(name) }

        val toolbar = app.activity.findViewById<Toolbar>(R.id.toolbar)
        val search = toolbar.menu.findItem(R.id.menu_search)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("Поставка", false)
        // Runs main-looper tasks due within the next second, so any delayed handling of the query
        // runs before the check.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The block yields null while the new deal, whose name lacks the query, still shows. Once
        // that deal is gone, it yields the matching seeded deal.
        app.waitFor("search applied") { app.withText(name)?.let { null } ?: app.withText("Поставка оборудования") }
    }

    @Test
    fun longPressMarksADealWon() {
        val app = openKanban()
        val name = "Выигрышная " + System.nanoTime()
        val id = createDeal(name)
        // The long press goes to the first long-clickable view, starting at the deal's text and
        // going up through its parents.
        app.waitFor("deal") { app.withText(name) }!!.let { row ->
            generateSequence(row) { it.parent as? View }.first { it.isLongClickable }.performLongClick()
        }
        app.tap(app.activity.getString(R.string.chat_action_deal_successful))
        app.waitFor("deal won on the server") { api("GET", "deals/$id").takeIf { it.optString("deal_state") == "successful" } }
        // Turns the name's absence into a non-null value so that the wait can end.
        app.waitFor("deal left the working list") { if (app.withText(name) == null) true else null }
    }

    @Test
    fun filterByStateAppliesAndClears() {
        val app = openKanban()
        val name = "Успешная " + System.nanoTime()
        val id = createDeal(name)
        // The deal is made successful on the server before the filter opens, so the state filter
        // has a match.
        api("PATCH", "deals/$id", """{"deal":{"state":"successful"}}""")
        val toolbar = app.activity.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.performIdentifierAction(R.id.filter, 0)
        app.waitFor("filter") { app.activity.topScreen as? deals.kanban.filter.FilterScreen }
        val status = app.waitFor("status field") { app.views().filterIsInstance<android.widget.Spinner>().firstOrNull { it.isShown } }
        // The spinner reports a selection only after a touch, as a user's pick.
        status.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // The spinner position is looked up in DealState.values(true) rather than written as a
        // number, so it follows that list's order.
        status.setSelection(co.quateto.core.model.DealState.values(true).indexOf(co.quateto.core.model.DealState.SUCCESSFUL))
        app.tap(app.activity.getString(R.string.deals_filter_apply))
        app.waitFor("the won deal") { app.withText(name) ?: app.scrollLists(name) }
        // With the filter applied, the seeded working deal must not be on screen.
        assertEquals(null, app.withText("Поставка оборудования"))

        toolbar.menu.performIdentifierAction(R.id.filter, 0)
        app.tap(app.activity.getString(R.string.filter_clear))
        app.tap(app.activity.getString(R.string.deals_filter_apply))
        app.waitFor("working deals again") { app.withText("Поставка оборудования") ?: app.scrollLists("Поставка оборудования") }
    }

    @Test
    fun creatingAFunnelPastThePlansLimitShowsTheLimitMessage() {
        val limit = 10 // seed plan: funnels_limit
        val count = api("GET", "funnels").getJSONArray("data").length()
        // Creates limit minus count funnels, so the account holds exactly 10. With 3 existing, 7
        // are added; with 10 or more, the range is empty and none are added.
        val added = (count until limit).map { api("POST", "funnels", """{"funnel":{"name":"Лимит $it"}}""").getLong("id") }
        try {
            val app = openKanban(withDeals = false)
            // The toolbar click opens the funnels sheet, where create is tapped.
            app.activity.findViewById<View>(R.id.clickableToolbar).performClick()
            app.tap(app.activity.getString(R.string.funnels_header_create))
            app.waitFor("limit message") { app.withText(app.activity.getString(R.string.funnels_limit_message)) }
        } finally {
            added.forEach { api("DELETE", "funnels/$it") }
        }
    }

    @Test
    fun funnelsSheetMarksAFunnelFavourite() {
        val app = openKanban(withDeals = false)
        val funnel = "Избранная " + System.nanoTime()
        val funnelId = api("POST", "funnels", """{"funnel":{"name":"$funnel","stage_names":["Первый этап"]}}""").getLong("id")
        try {
            app.activity.findViewById<View>(R.id.clickableToolbar).performClick()
            val title = app.waitFor("funnel in the sheet") { app.withText(funnel) }
            // The row's actions button (the row: the title's ancestor in the list shown) opens the sheet of funnel actions.
            generateSequence(title) { it.parent as? View }.first { it.parent is androidx.recyclerview.widget.RecyclerView }.findViewById<View>(R.id.actions).performClick()
            app.tap(app.activity.getString(R.string.funnel_action_favorite))
            app.waitFor("favourite on the server") {
                // The funnel is read as admin. The body is taken from data when wrapped in it,
                // otherwise as it stands.
                api("GET", "funnels/$funnelId", user = "admin").let { it.optJSONObject("data") ?: it }.takeIf { it.optBoolean("favorite") }
            }
        } finally {
            api("DELETE", "funnels/$funnelId")
        }
    }
}
