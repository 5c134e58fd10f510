/*
 * Checks that another user's cost change updates the amount shown for a stage without a refresh. A
 * funnel with one stage and users 1 and 2 gets a deal of 1000. After the app picks that funnel and
 * shows 1000, a PUT as the other user sets 2500, and the test waits for that amount.
 */
package app.deals

import app.parcel.CurrencyFormatter
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.pickFunnel
import co.quateto.gap.signInAtKanban
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Another user's deal cost change reaches the shown stage page through the socket: its amount changes without a refresh. */
@RunWith(RobolectricTestRunner::class)
class KanbanLiveAmountTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun anotherUsersCostChangeUpdatesTheStageAmount() {
        val name = "Живая сумма " + System.nanoTime()
        val funnel = api("POST", "funnels", """{"funnel":{"name":"$name","stage_names":["Этап живой суммы"],"user_ids":[1,2]}}""")
        val stage = funnel.getJSONArray("stages").getJSONObject(0).getLong("id")
        val deal = api("POST", "deals", """{"deal":{"name":"Сделка живой суммы","stage_id":$stage,"deal_cost":"1000"}}""").getLong("id")
        try {
            val app = AppDriver()
            app.signInAtKanban()
            app.pickFunnel(name)
            // The expected text comes from CurrencyFormatter, so it matches the app's own
            // formatting of the amount.
            app.waitFor("the stage's amount") { app.withText(CurrencyFormatter.formatAmount(1000.0)) }

            api("PUT", "deals/$deal", """{"deal":{"deal_cost":"2500"}}""", user = "maria")
            app.waitFor("the new amount") { app.withText(CurrencyFormatter.formatAmount(2500.0)) }
        } finally {
            // The deal is removed before the funnel that holds its stage.
            api("DELETE", "deals/$deal")
            api("DELETE", "funnels/${funnel.getLong("id")}")
        }
    }
}
