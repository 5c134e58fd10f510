/*
 * Robolectric tests that drive each analytics chart screen through the real UI and check the
 * numbers shown against the server's own answers from the api helpers. open signs in on a paid
 * plan, opens the analytics host from the profile menu and finds the wanted chart controller among
 * the host's child routers. pick then sets a period spinner, usually to the all-time entry. Each
 * test reads the same endpoint the screen uses and waits until the view shows the matching value.
 * The monthly heat-map test first posts a call so the current month has a day with calls.
 */
package analytics

import analytics.employees.CallsAnalyticsFragment
import analytics.employees.EmployeesCallsFragment
import analytics.employees.EmployeesFragment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.activity.AnalyticsSummaryFragment
import app.activity.CallsChartFragment
import app.activity.DailyActivityScreen
import app.activity.MonthlyActivityFragment
import app.chart.ChartScreen
import app.main.MainController
import app.user3.UserScreen
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import co.quateto.gap.AppDriver
import co.quateto.gap.R
import co.quateto.gap.api
import co.quateto.gap.apiCall
import co.quateto.gap.paidPlan
import co.quateto.gap.signIn
import co.quateto.gap.topScreen
import app.ui4.formatDuration
import androidx.core.view.children
import com.belbero.monthlyactivity.MonthlyActivityView
import com.belbero.ui.views.AnalyticsLegendView
import com.bluelinelabs.conductor.Controller
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import org.joda.time.DateTime
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

/**
 * The analytics host opened from its deeplink parcel (what the profile menu's analytics entry
 * sends), each chart against the stand-in's calls.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * Runs AppDriver.end after every test in this class, whatever the outcome.
     */
    @After
    fun stopKoin() = co.quateto.gap.AppDriver.end()

    /**
     * Index into DateRange.compactPeriods(); PeriodRangesTest checks that index 3 is AllTimeRange.
     */
    private val allTime = 3 // DateRange.compactPeriods(): today, this month, 3 months, all time

    /**
     * The row at the top of the ranking should be the first user the server ranks by answered
     * incoming calls, and tapping it should open that user's card.
     */
    @Test
    fun employeesRankingOpensTheEmployee() {
        val (app, screen) = open(EmployeesFragment::class)
        pick(app, screen.view!!.findViewById(R.id.daysSpinner), allTime)
        // The same sorting and page size the screen asks for, so the first record is the user the
        // first row should show.
        val top = JSONArray(apiCall("GET", "analytics/employees?sorting=incoming_answered&per=20").second).getJSONObject(0).getJSONObject("user")
        val rows = screen.view!!.findViewById<LinearLayout>(R.id.resultsContainer)
        // The block yields null until row 0 exists and shows that display name; waitFor keeps
        // polling until then and returns the row.
        val first = app.waitFor("ranking") { rows.getChildAt(0)?.takeIf { name(it) == top.getString("display_name") } }
        first.performClick()
        app.waitFor("the employee's card") { app.activity.topScreen as? UserScreen }
    }

    @Test
    fun employeesCallsShowAnsweredAgainstMissed() {
        // The pie's centre shows the total call count, and its two slices hold performed calls,
        // then missed calls, in that order.
        val (app, screen) = open(EmployeesCallsFragment::class)
        pick(app, screen.view!!.findViewById(R.id.periodSpinner), allTime)
        val total = api("GET", "analytics/employee_calls").getJSONObject("data").getJSONObject("total")
        val chart = screen.view!!.findViewById<PieChart>(R.id.chart)
        // The centre text is compared as a string, so it must equal the count written with no
        // formatting.
        app.waitFor("pie") { chart.centerText.toString().takeIf { it == total.getInt("calls_count").toString() } }
        // Entry values are floats, so the server's integer counts are converted to Float before
        // the lists are compared.
        assertEquals(listOf(total.getInt("performed_calls_count").toFloat(), total.getInt("missed_calls_count").toFloat()),
            chart.data.dataSet.entries.map { it.value })
    }

    @Test
    fun callDurationsShowTotalAndAverage() {
        // The total duration shows as a plain integer, and the average goes through the app's own
        // duration formatter.
        val (app, screen) = open(CallsAnalyticsFragment::class)
        pick(app, screen.view!!.findViewById(R.id.periodSpinner), allTime)
        val durations = api("GET", "analytics/call_duration")
        app.waitFor("total") { screen.view!!.findViewById<TextView>(R.id.totalCallsView).takeIf { it.text == durations.getInt("total").toString() } }
        // The average, in whole seconds, as the app writes durations
        val average = durations.getString("average").toDouble().toInt().formatDuration(app.activity)
        assertEquals(average, screen.view!!.findViewById<TextView>(R.id.averageDurationView).text.toString())
    }

    @Test
    fun adCampaignsShowUniqueCallsAndCost() {
        // The campaign row must show the campaign's name, with its calls text starting with the
        // pluralized count of unique calls.
        val (app, screen) = open(AnalyticsSummaryFragment::class)
        pick(app, screen.view!!.findViewById(R.id.periodSpinner), allTime)
        val campaign = api("GET", "analytics/ad_campaigns").getJSONArray("efficiency").getJSONObject(0)
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        val calls = app.activity.resources.getQuantityString(R.plurals.unique_calls, campaign.getInt("uniq_calls_count"), campaign.getInt("uniq_calls_count"))
        val rows = screen.view!!.findViewById<LinearLayout>(R.id.campaignsView)
        app.waitFor("campaign row") {
            (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull {
                it.findViewById<TextView>(R.id.campaignName).text == campaign.getString("name") &&
                    it.findViewById<TextView>(R.id.campaignCalls).text.startsWith(calls)
            }
        }
    }

    @Test
    fun incomingCallsByTrackingNumber() {
        // The pie should have one slice per entry in the server's details array, once its centre
        // text shows the total calls.
        val (app, screen) = open(CallsChartFragment::class)
        pick(app, screen.view!!.findViewById(R.id.filterSpinner), allTime)
        val data = api("GET", "analytics/incoming_calls").getJSONObject("data")
        val chart = screen.view!!.findViewById<PieChart>(R.id.chart)
        // Waits for data to exist as well as for the centre text, so entryCount is not read from
        // an empty chart.
        app.waitFor("pie") { chart.data?.takeIf { chart.centerText.toString() == data.getJSONObject("total").getInt("calls_count").toString() } }
        assertEquals(data.getJSONArray("details").length(), chart.data.dataSet.entryCount)
    }

    @Test
    fun dailyActivityForAPickedDay() {
        // Picks, through the date picker, the first day the server reports calls for, then checks
        // that the hourly line adds up to that day's calls.
        val (app, screen) = open(DailyActivityScreen::class)
        // The first day of the stand-in's calls
        val day = org.joda.time.format.DateTimeFormat.forPattern("MM-dd-yyyy").parseDateTime(api("GET", "analytics/call_activity").getJSONObject("data").keys().next())
        screen.view!!.findViewById<ReselectableSpinner>(R.id.dateSpinner).performClick()
        // The picker is found by its fragment tag after the spinner is clicked.
        val picker = app.waitFor("date picker") {
            (app.activity as FragmentActivity).supportFragmentManager.findFragmentByTag("DatePicker") as? DatePickerDialog
        }
        // The picker takes a zero-based month, while Joda's monthOfYear starts at 1, so March (3)
        // is passed as 2.
        picker.onDayOfMonthSelected(day.year, day.monthOfYear - 1, day.dayOfMonth)
        // Selecting a day alone does not report it; this call passes the date to the screen's
        // listener.
        picker.notifyOnDateListener()
        // The day is put into the query through DateTime's ISO string form.
        val hours = api("GET", "analytics/call_activity?period=day&day=$day").getJSONObject("data")
        val calls = hours.keys().asSequence().sumOf { hours.getInt(it) }
        val chart = screen.view!!.findViewById<LineChart>(R.id.chart)
        // A day with no calls would let an empty line pass, so the test requires calls first.
        assertTrue(calls > 0)
        // The first data set's y values are truncated to ints and summed; the line is correct once
        // that sum equals the server's total.
        app.waitFor("hourly line") { chart.data?.takeIf { it.dataSets[0].entries.sumOf { e -> e.y.toInt() } == calls } }
    }

    /**
     * The month's heat map: its legend's stages (three of a third of the busiest day each, each count
     * its own below 4, and one for days without calls) and the tooltip of a day tapped.
     */
    @Test
    fun monthlyHeatMapShowsTheStagesOfTheMonthAndADaysCount() {
        // A call comes in now, as the telephony reports one: the month shown has a day with calls, whatever the date.
        api("POST", "pbx/calls", """{"call":{"duration":20,"wait_time":3,"missed":false,"phone_number":"+79031112233","direction":"incoming",
            "recorded":false,"virtual_phone_id":1,"virtual_phone_number":"4951234567","virtual_phone_name":"Отдел продаж","spam":false,
            "participants":[1],"client_id":1,"thread_id":null}}""")
        // The screen opens after the call is posted, so its first load already includes that call.
        val (app, screen) = open(MonthlyActivityFragment::class)
        val now = DateTime.now()
        val data = api("GET", "analytics/call_activity").getJSONObject("data")
        // This month's calls per day, as the stand-in counts them
        val counts = data.keys().asSequence().map { org.joda.time.format.DateTimeFormat.forPattern("MM-dd-yyyy").parseDateTime(it) to data.getInt(it) }
            .filter { (date, _) -> date.year == now.year && date.monthOfYear == now.monthOfYear }.associate { (date, calls) -> date.dayOfMonth to calls }
        val busiest = counts.values.max()
        // Threshold of the top legend stage. Below 4 it is the busiest count itself: 3 gives 3.
        // Otherwise it is twice the rounded third, plus one: 9 gives 2·3+1 = 7, and 5 gives
        // 2·round(1.67)+1 = 5.
        val top = if (busiest < 4) busiest else 2 * Math.round(busiest / 3f) + 1
        // Number of days in the current month, from a MonthDay with no year.
        val days = org.joda.time.MonthDay(now.monthOfYear, 1).dayOfMonth().maximumValue // as the view model counts them
        val legend = screen.view!!.findViewById<AnalyticsLegendView>(R.id.legendView)
        // Finds the legend item with this title whose description opens with the pluralized day
        // count followed by a space, so the count text is a whole word.
        fun stage(title: String, dayCount: Int) = app.waitFor("the stage '$title' of $dayCount days") {
            legend.children.filterIsInstance<AnalyticsLegendView.LegendItemView>().firstOrNull {
                it.title == title && it.description.startsWith(app.activity.resources.getQuantityString(R.plurals.days, dayCount, dayCount) + " ")
            }
        }
        // The top stage counts the days with at least top calls.
        stage(app.activity.getString(R.string.legend_range_min, app.activity.resources.getQuantityString(R.plurals.range_calls, top, top)), counts.values.count { it >= top })
        // Days missing from this month's data count as days without calls.
        stage(app.activity.getString(R.string.legend_range_none), days - counts.size)

        // Waits until the heat map is actually shown, so its tile sizes are laid out before they
        // are used.
        val map = app.waitFor("heat-map") { screen.view!!.findViewById<MonthlyActivityView>(R.id.monthlyActivityView).takeIf { it.isShown } }
        // Cell index in a grid of rows starting on Monday, since Joda numbers Monday as 1.
        // Example: the 1st is a Wednesday (3), giving an offset of 2; today is the 10th, so the
        // cell is 2 + 9 = 11.
        val cell = DateTime(now.year, now.monthOfYear, 1, 0, 0).dayOfWeek - 1 + now.dayOfMonth - 1
        // Column is cell % 7. Cell 11 lands in column 4 and row 1, and the tap goes to the centre
        // of that tile, half a tile in from its edge.
        val x = (cell % 7) * (map.tileSize + map.tileSpacing) + map.tileSize / 2f
        val y = (cell / 7) * (map.tileSize + map.tileSpacing) + map.tileSize / 2f
        // A down event followed by an up event at the same point, as a tap produces.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))
        }
        // The tooltip is the latest popup window that Robolectric records for the application,
        // once it is showing.
        val popup = app.waitFor("tooltip") { org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing } }
        val text = popup.contentView.findViewById<TextView>(R.id.tooltipText).text.toString()
        // getValue needs today in counts, which the call posted at the start of the test provides.
        val today = counts.getValue(now.dayOfMonth)
        assertEquals(app.activity.getString(R.string.day_tooltip, now.toString("dd.MM.yyyy"),
            app.activity.resources.getQuantityString(R.plurals.tooltip_calls, today, today)), text)
    }

    /** Signs in, opens the analytics host from the profile menu and finds [chart] in it. */
    private fun <C : Controller> open(chart: KClass<C>): Pair<AppDriver, C> {
        // Must run before AppDriver is created and before sign-in.
        paidPlan() // the profile menu offers analytics with the CRM
        val app = AppDriver()
        app.signIn("admin@romashka.test", "admin123")
        // Gives sign-in a 20_000 wait before the main controller must be on top.
        app.waitFor("main", 20_000) { app.activity.topScreen as? MainController }
        app.activity.findViewById<android.view.View>(R.id.menu_main_item_profile).performClick()
        app.tap(app.activity.getString(R.string.profile_section_analytics))
        val host = app.waitFor("analytics") { app.activity.topScreen as? ChartScreen }
        val screen = app.waitFor(chart.simpleName!!) {
            // Searches every child router's backstack for a controller of the requested class that
            // already has a view; callers rely on screen.view!! being set.
            host.childRouters.flatMap { it.backstack }.map { it.controller }.firstOrNull { chart.isInstance(it) && it.view != null }
        }
        // isInstance in the search above guarantees the cast holds.
        @Suppress("UNCHECKED_CAST")
        return app to (screen as C)
    }

    /** Picks [position] in [spinner] as a touch does. */
    private fun pick(app: AppDriver, spinner: ReselectableSpinner, position: Int) {
        // A single timestamp serves as both the down time and the event time of the synthetic
        // touch.
        val now = SystemClock.uptimeMillis()
        // The down event reaches the spinner before setSelection, so the selection follows a
        // touch, as a user's would.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        spinner.setSelection(position)
        // Lets the work queued by the selection run before the caller reads any views.
        app.idle()
    }

    /**
     * Text of a ranking row's name view.
     */
    private fun name(row: View) = row.findViewById<TextView>(R.id.nameView).text.toString()
}
