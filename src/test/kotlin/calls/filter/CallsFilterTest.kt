/*
 * Tests the calls filter screen and the store behind it. One test signs in on a paid plan, narrows
 * the calls list to outgoing calls, then resets it, reading CallsFilterStore from Koin after each
 * apply. The other test saves and reloads a filter for every standard period. The choose and
 * openFilter helpers run the spinner and filter screen steps in the order a user would.
 */
package calls.filter

import android.view.MotionEvent
import android.view.View
import app.callfilter.CallFilter
import app.callfilter.CallType
import app.callfilter.TypeFilter
import app.callfilter.VirtualPhoneOption
import app.calls2.CallsFilterStore
import app.filter2.DateRange
import app.main.MainController
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The calls filter: apply, reset, and the filter kept between starts. */
@RunWith(RobolectricTestRunner::class)
class CallsFilterTest {

    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /** Picks [position] in a spinner as a finger does: a touch, then the choice. */
    private fun AppDriver.choose(spinnerId: Int, position: Int) {
        val spinner = waitForView<ReselectableSpinner>(spinnerId)
        // The down event is sent before setSelection, so the choice follows a touch as it would on
        // a device rather than arriving as a bare programmatic change.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        spinner.setSelection(position)
        idle()
    }

    private fun AppDriver.openFilter() {
        waitForView<View>(R.id.menu_filter).performClick()
        waitFor("filter") { activity.topScreen as? CallsFilterScreen }
    }

    @Test
    fun filterAppliesIsKeptAndResets() {
        paidPlan("calls")
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<View>(R.id.menu_main_item_leads).performClick()
        app.waitFor("calls") { app.withText("+74950000000") }

        app.openFilter()
        // The test relies on the spinner's positions following CallType's declaration order.
        app.choose(R.id.callTypeSpinner, CallType.OUTGOING.ordinal)
        app.activity.findViewById<View>(R.id.applyButton).performClick()
        // While the number's row is visible, the let maps it to null, so the elvis looks for the
        // other caller's row only after that number has left the list.
        app.waitFor("outgoing only") { app.withText("+74950000000")?.let { null } ?: app.withText("Иван Петров") }
        val store = GlobalContext.get().get<CallsFilterStore>()
        assertEquals(CallType.OUTGOING, store.loadFilter()!!.callType.callType)

        app.openFilter()
        app.waitForView<View>(R.id.resetButton).performClick()
        app.idle()
        app.activity.findViewById<View>(R.id.applyButton).performClick()
        app.waitFor("every call") { app.withText("+74950000000") }
        // After reset and apply, the store must hold exactly the default filter, not just an
        // unfiltered call type.
        assertEquals(CallFilter.DEFAULT, store.loadFilter())
    }

    @Test
    fun savedFilterLoadsBackWithItsPeriod() {
        AppDriver()
        val store = GlobalContext.get().get<CallsFilterStore>()
        // Each period is saved and read back in its own iteration, so a period the store cannot
        // round-trip fails by itself.
        for (range in DateRange.standardPeriods()) {
            val filter = CallFilter(TypeFilter.create(CallType.MISSED, false), VirtualPhoneOption.Any, emptyList(), range)
            store.saveFilter(filter)
            assertEquals(filter, store.loadFilter())
        }
    }
}
