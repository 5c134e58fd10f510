package app.deals

import app.parcel.CurrencyFormatter
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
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
        val deals = listOf(1000, 234).map { cost ->
            api("POST", "deals", """{"deal":{"name":"Сделка на $cost","stage_id":$stage,"deal_cost":"$cost"}}""").getLong("id")
        }
        try {
            val app = AppDriver()
            app.signInAtKanban()
            app.waitFor("funnel switcher") { app.activity.findViewById<android.view.View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
            app.waitFor("funnels sheet") { app.activity.topScreen as? deals.funnels.DealsFunnelsScreen }
            app.tapRow(name, nested = true)
            app.waitFor("the stage's deal") { app.withText("Сделка на 1000") }
            app.waitFor("the stage's amount") { app.withText(CurrencyFormatter.formatAmount(1234.0)) }
            app.waitFor("the stage's count") { app.withText(app.activity.resources.getQuantityString(R.plurals.deals, 2, 2)) }
        } finally {
            deals.forEach { api("DELETE", "deals/$it") }
            api("DELETE", "funnels/${funnel.getLong("id")}")
        }
    }
}
