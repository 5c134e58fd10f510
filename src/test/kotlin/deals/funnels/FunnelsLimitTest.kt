/*
 * Puts the company on the unpaid plan, then tries to create a funnel from the kanban's funnel
 * switcher. The app must show its limit message, and confirming it must start an activity whose
 * data is the base_url resource followed by "/billing".
 */
package deals.funnels

import android.view.View
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.signInAtKanban
import co.quateto.gap.unpaidPlan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plan's funnels limit, through the app's own check, on the unpaid plan a new company starts on. */
@RunWith(RobolectricTestRunner::class)
class FunnelsLimitTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    @Test
    fun onTheUnpaidPlanANewFunnelLeadsToTheBillingPage() {
        unpaidPlan()
        val app = AppDriver()
        app.signInAtKanban()
        // The funnel switcher is the clickable toolbar, clicked once it is shown.
        app.waitFor("funnel switcher") { app.activity.findViewById<View>(R.id.clickableToolbar)?.takeIf { it.isShown } }.performClick()
        app.tap(app.activity.getString(R.string.funnels_header_create))
        app.waitFor("the limit") { app.withText(app.activity.getString(R.string.funnels_limit_message)) }
        app.tap(app.activity.getString(R.string.funnels_limit_confirm))
        // The shadow returns null until the app starts an activity, so waitFor polls until the
        // started intent's data can be read.
        val page = app.waitFor("the billing page") { shadowOf(app.activity).nextStartedActivity?.data }
        assertEquals(app.activity.getString(R.string.base_url) + "/billing", page.toString())
    }
}
