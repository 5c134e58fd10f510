/*
 * Covers picking a funnel in the kanban. One test makes a funnel with a single stage and two
 * deals, then checks that stage's page for a deal, the summed amount and the plural deal count.
 * The other picks a funnel with no stages and checks that the kanban stays and the new-deal button
 * opens nothing. It also checks that no uncaught exception reached the main thread. Both tests
 * remove what they made in finally blocks.
 */
package app.deals

import app.deals.kanban2.DealsKanbanScreen
import app.main.MainController
import app.parcel.CurrencyFormatter
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.paidPlan
import co.quateto.gap.pickFunnel
import co.quateto.gap.tabScreens
import co.quateto.gap.unpaidPlan
import co.quateto.gap.signInAtKanban
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A funnel picked in the kanban shows its stage's page: the stage's deals, their total cost and number. */
@RunWith(RobolectricTestRunner::class)
class PickedFunnelTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aPickedFunnelsStagePageShowsItsDealsAmountAndCount() {
        val name = "Сумма этапа " + System.nanoTime()
        val funnel = api("POST", "funnels", """{"funnel":{"name":"$name","stage_names":["Этап с суммой"]}}""")
        val stage = funnel.getJSONArray("stages").getJSONObject(0).getLong("id")
        // Costs 1000 and 234 give a stage total of 1234 and a count of 2, both checked below.
        val deals = listOf(1000, 234).map { cost ->
            api("POST", "deals", """{"deal":{"name":"Сделка на $cost","stage_id":$stage,"deal_cost":"$cost"}}""").getLong("id")
        }
        try {
            val app = AppDriver()
            app.signInAtKanban()
            app.pickFunnel(name)
            app.waitFor("the stage's deal") { app.withText("Сделка на 1000") }
            app.waitFor("the stage's amount") { app.withText(CurrencyFormatter.formatAmount(1234.0)) }
            // getQuantityString(R.plurals.deals, 2, 2) picks the plural form for 2 and fills in
            // the number.
            app.waitFor("the stage's count") { app.withText(app.activity.resources.getQuantityString(R.plurals.deals, 2, 2)) }
        } finally {
            deals.forEach { api("DELETE", "deals/$it") }
            api("DELETE", "funnels/${funnel.getLong("id")}")
        }
    }

    /** A picked funnel with no stages keeps the kanban up, and its new-deal button does nothing. */
    @Test
    fun aPickedFunnelWithNoStagesKeepsTheKanban() {
        // Raises the funnel limit to 100 before the new funnel is made; unpaidPlan in finally
        // resets the plan.
        paidPlan(funnelsLimit = 100)
        val name = "Без этапов " + System.nanoTime()
        val funnel = api("POST", "funnels", """{"funnel":{"name":"$name","stage_names":[]}}""").getLong("id")
        // On a device an exception the main thread leaves uncaught ends the app; here it is only printed, so it is kept.
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        var crash: Throwable? = null
        // Only the first exception is kept; later ones leave it unchanged.
        thread.setUncaughtExceptionHandler { _, e -> crash = crash ?: e }
        try {
            val app = AppDriver()
            app.signInAtKanban()
            app.pickFunnel(name)
            app.waitFor("back on the kanban") { app.activity.topScreen as? MainController }
            app.waitFor("the funnel's title") { app.withText(name) }
            app.waitFor("new-deal button") { app.activity.findViewById<android.view.View>(R.id.fab)?.takeIf { it.isShown && it.isEnabled } }.performClick()
            // After the click, the kanban tab screen must still be among the tab screens, with its
            // view shown.
            app.waitFor("the kanban still up") { app.tabScreens().firstOrNull { it is DealsKanbanScreen && it.view?.isShown == true } }
            app.waitFor("no screen opened") { app.activity.topScreen as? MainController }
            // A recorded exception fails the test and is passed as the cause, even when every wait
            // passed.
            crash?.let { throw AssertionError("the app crashed", it) }
        } finally {
            // The previous handler is put back whether or not the test passed, so later code on
            // this thread gets it again.
            thread.uncaughtExceptionHandler = handler
            api("DELETE", "funnels/$funnel")
            unpaidPlan()
        }
    }
}
