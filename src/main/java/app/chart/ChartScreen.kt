/*
 * Builds the analytics screen from a layout. The toolbar's back button pops this screen and the
 * toolbar gets its title. Every chart card gets its own child router showing one chart screen: the
 * first card holds EmployeesFragment, and six more are filled in a loop over holder id and screen
 * pairs. An event is tracked when the view is created.
 */
package app.chart

import android.view.View
import analytics.employees.CallsAnalyticsFragment
import analytics.employees.EmployeesCallsFragment
import analytics.employees.EmployeesFragment
import app.activity.AnalyticsSummaryFragment
import app.activity.CallsChartFragment
import app.activity.DailyActivityScreen
import app.activity.MonthlyActivityFragment
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.navigation.NavScreen
import app.R
import app.navigation.navigate
import app.navigation.popScreen
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView

class ChartScreen: NavScreen() {

    override fun createBinder(): ScreenBinder {
        return createLayoutBinder(R.layout.screen_chart) { _ ->
            rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).apply {
                setNavigationOnClickListener {
                    popScreen(router)
                }
            }
            // This finds the same toolbar again by id only to set its title; both lookups return
            // the same view.
            rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).apply {
                setTitle(R.string.analytics_title)
            }
            val chartHolder = rootView!!.findViewById<MaterialCardView>(R.id.chartHolder)

            // The chart content lives in its own child router inside the card
            val childRouter = getChildRouter(chartHolder)
            childRouter.navigate(EmployeesFragment())

            // The other charts, each in its own card and child router below the ranking
            listOf(
                R.id.employeesCallsHolder to EmployeesCallsFragment(),
                R.id.callsDurationHolder to CallsAnalyticsFragment(),
                R.id.campaignsHolder to AnalyticsSummaryFragment(),
                R.id.incomingCallsHolder to CallsChartFragment(),
                R.id.dailyActivityHolder to DailyActivityScreen(),
                R.id.monthlyActivityHolder to MonthlyActivityFragment(),
            ).forEach { (holder, chart) ->
                getChildRouter(rootView!!.findViewById<MaterialCardView>(holder)).navigate(chart)
            }

        }
    }

    /**
     * The ANALYTICS_OPENED event is recorded every time the view is created.
     */
    override fun onViewCreated(view: View) {
        AnalyticsTracker.track(AnalyticsEvent.ANALYTICS_OPENED)
    }
}
