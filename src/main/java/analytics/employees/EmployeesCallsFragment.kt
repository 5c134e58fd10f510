/*
 * Shows the employees calls screen, where a period spinner writes into the view model's period.
 * The view model's loaded data feeds a pie chart of answered versus missed calls and a legend with
 * counts and percentages. Chart and legend observe the same employeesCalls stream through separate
 * lifecycle binders. Both rely on the same order, answered first and missed second, so that their
 * colors match. bindLoadingState switches the loading, empty and data views from the view model's
 * flags.
 */
package analytics.employees

import analytics.R
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelStoreOwner
import app.filter2.DateRange
import app.filter2.DateRangeAdapter
import app.ui.binding.LifecycleViewBinder
import app.ui.screens.TitledHelpScreen
import co.quateto.analytics.view.AnalyticsTitleView
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.belbero.ui.views.AnalyticsLegendView
import app.charts.style
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.DecimalFormat
import java.text.NumberFormat

class EmployeesCallsFragment : TitledHelpScreen() {

    /**
     * The view model comes from the router's store when the router is a ViewModelStoreOwner, so
     * screens under one router share it; otherwise the fragment's own store is used.
     */
    override val viewModel: EmployeesCallsViewModel by lazy {
        val owner = router as? ViewModelStoreOwner
        val store = owner?.viewModelStore ?: viewModelStore
        resolveViewModel(EmployeesCallsViewModel::class, store)
    }

    override val messageRes = R.string.employees_calls_help

    override val titleRes = R.string.employees_calls_title

    /**
     * The percent format multiplies the ratio by 100 and keeps at most one decimal, so 0.375
     * becomes 37.5% and 0.5 becomes 50%. The suffix is forced to a bare %.
     */
    private val percentFormat = (NumberFormat.getPercentInstance() as DecimalFormat).apply {
        positiveSuffix = "%"
        minimumFractionDigits = 0
        maximumFractionDigits = 1
    }

    /**
     * Lazy because it needs an attached activity. Index 0 colors answered calls and index 1 missed
     * calls, matching the order of the pie entries and legend items.
     */
    private val chartColors by lazy {
        requireActivity().let { activity ->
            listOf(
                    ContextCompat.getColor(activity, R.color.calls_answered),
                    ContextCompat.getColor(activity, R.color.calls_missed))
        }
    }

    /**
     * Builds a legend value from a pluralized call count and its share of the total; for example,
     * 3 of 8 calls gives the rate 37.5%.
     */
    private fun formatCallsLabel(calls: Int, total: Int): String {
        val callsConfig = requireActivity().resources.getQuantityString(R.plurals.calls, calls, calls)
        val rate = percentFormat.format(calls.toDouble() / total)
        return requireActivity().getString(R.string.calls_with_percentage, callsConfig, rate)
    }

    override fun createBinder() = createLayoutBinder(R.layout.screen_employees_calls) {
        // bind title and filters
        bindTitle(
            title = rootView.findViewById<AnalyticsTitleView>(R.id.titleView),
            filters = rootView.findViewById<OutlineLayout>(R.id.filtersView)
        )

        // bind loading/empty/data states
        bindLoadingState(
            progressBar = rootView.findViewById<ProgressBar>(R.id.chartLoadingView),
            emptyView = rootView.findViewById<TextView>(R.id.chartEmptyView),
            dataView = rootView.findViewById<LinearLayout>(R.id.chartDataView)
        )

        // setup filters drop-down
        rootView.findViewById<ReselectableSpinner>(R.id.periodSpinner).apply {
            adapter = DateRangeAdapter()
            onItemSelectedListener = { index, reselect ->
                val newValue = DateRange.compactPeriods()[index]
                if (reselect || newValue != viewModel.period.value) {
                    viewModel.period.value = newValue
                }
            }
        }

        // set-up pie chart of employees calls
        val pieChartBinder = rootView.findViewById<PieChart>(R.id.chart).let { chart ->
            LifecycleViewBinder(chart, this@EmployeesCallsFragment).also { binder ->
                chart.style()
                binder.observeLiveData(viewModel.employeesCalls) {
                    val dataSet = PieDataSet(
                            listOf(
                                    PieEntry(it.total.performedCallsCount.toFloat()),
                                    PieEntry(it.total.missedCallsCount.toFloat())),
                            null).apply {
                        colors = chartColors
                        // Slice values are not drawn on the chart; the legend shows the counts and
                        // rates instead.
                        setDrawValues(false)
                        sliceSpace = 2f
                    }
                    chart.data = PieData(dataSet)
                    chart.centerText = it.total.callsCount.toString()
                    // invalidate redraws the chart with the new data and center text.
                    chart.invalidate()
                }
            }
        }

        // set-up legend for pie chart
        rootView.findViewById<AnalyticsLegendView>(R.id.legendView).let { legend ->
            LifecycleViewBinder(legend, this@EmployeesCallsFragment).also { binder ->
                binder.observeLiveData(viewModel.employeesCalls) {
                    val answeredLabel = requireActivity().getString(R.string.incoming_calls_answered)
                    val answeredData = formatCallsLabel(
                            it.total.performedCallsCount,
                            it.total.callsCount
                    )
                    val answeredColor = chartColors[0]
                    val missedLabel = requireActivity().getString(R.string.incoming_calls_missed)
                    val missedData = formatCallsLabel(
                            it.total.missedCallsCount,
                            it.total.callsCount
                    )
                    val missedColor = chartColors[1]
                    binder.view.setLegend(listOf(
                            AnalyticsLegendView.LegendItem(answeredLabel, answeredData, answeredColor),
                            AnalyticsLegendView.LegendItem(missedLabel, missedData, missedColor)))
                }
            }
        }

    }
}
