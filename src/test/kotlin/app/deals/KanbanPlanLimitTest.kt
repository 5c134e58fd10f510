/*
 * Checks, on a plan limited to 10 funnels, that the default funnel's kanban shows the new-deal
 * button while a funnel past the limit hides it. The test tops the funnel count up past the limit
 * over the API and opens the funnels sheet. It then taps the last added funnel and waits for the
 * button to disappear.
 */
package app.deals

import android.view.View
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.paidPlan
import co.quateto.gap.signInAtKanban
import co.quateto.gap.tapRow
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The kanban of a funnel past the plan's funnel limit shows no new-deal button. */
@RunWith(RobolectricTestRunner::class)
class KanbanPlanLimitTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun aFunnelPastThePlansLimitHidesTheNewDealButton() {
        val limit = 10
        paidPlan(funnelsLimit = limit)
        val count = api("GET", "funnels").getJSONArray("data").length()
        // count..limit is inclusive, so the total ends one past the limit. With 3 funnels, 8 are
        // added for 11 in all, the last named Сверх лимита 10.
        val added = (count..limit).map { api("POST", "funnels", """{"funnel":{"name":"Сверх лимита $it","stage_names":["Этап сверх лимита"]}}""").getLong("id") }
        try {
            val app = AppDriver()
            app.signInAtKanban()
            // The button must show on the default funnel first, so that its later absence comes
            // from the limit.
            app.waitFor("new-deal button") { app.activity.findViewById<View>(R.id.fab)?.takeIf { it.isShown } }
            app.waitFor("funnel switcher") { app.activity.findViewById<View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
            app.waitFor("funnels sheet") { app.activity.topScreen as? deals.funnels.DealsFunnelsScreen }
            val last = "Сверх лимита $limit"
            app.tapRow(last, nested = true)
            app.waitFor("the limited funnel's stage") { app.withText("Этап сверх лимита") }
            app.waitFor("no new-deal button") { app.activity.findViewById<View>(R.id.fab).takeIf { !it.isShown } }
        } finally {
            // The added funnels are removed even when a wait fails.
            added.forEach { api("DELETE", "funnels/$it") }
        }
    }
}
