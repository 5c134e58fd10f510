package app.chart

import android.view.View
import analytics.employees.EmployeesFragment
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.navigation.NavScreen
import app.navigation.pushScreen
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView

class ChartScreen: NavScreen() {

    override fun createBinder(): ScreenBinder {
        return createLayoutBinder(R.layout.screen_chart) { _, _ ->
            rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).apply {
                setNavigationOnClickListener {
                    navigator.navigateBack()
                }
            }
            rootView!!.findViewById<MaterialToolbar>(R.id.toolbar).apply {
                setTitle(R.string.analytics_title)
            }
            val chartHolder = rootView!!.findViewById<MaterialCardView>(R.id.chartHolder)

            // The chart content lives in its own child router inside the card
            val childRouter = getChildRouter(chartHolder)
            // The child router renders inside the card, so EmployeesFragment shows within the
            // card, not in this screen's own stack.
            childRouter.pushScreen(EmployeesFragment())

        }
    }

    override fun onViewCreated(view: View) {
        // Logged on every view creation, so a recreated view records the event again.
        AnalyticsTracker.track(AnalyticsEvent.ANALYTICS_OPENED)
    }
}
