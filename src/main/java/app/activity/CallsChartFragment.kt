/*
 * Shows a pie chart of calls per phone for a chosen date range, with a legend giving each phone's
 * count and share of the total. The spinner writes the chosen range into the view model's
 * periodSelection. The view model's summary then feeds both the chart and the legend, each through
 * its own lifecycle-bound observer. Both read data.calls in the same order, so slice i and legend
 * item i get the same colour.
 */
package app.activity

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelStoreOwner

import co.quateto.analytics.view.AnalyticsTitleView
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.belbero.ui.views.AnalyticsLegendView

import java.text.DecimalFormat
import java.text.NumberFormat

import app.R
import app.charts.style
import app.filter2.DateRange
import app.filter2.DateRangeAdapter
import app.navigation.NavScreen.ScreenBinder
import app.ui.screens.TitledHelpScreen
import app.ui.binding.LifecycleViewBinder


class CallsChartFragment : TitledHelpScreen() {

    /**
     * The view model comes from the router's store when the router is a ViewModelStoreOwner, so
     * other screens under that router get the same instance; otherwise the fragment's own store is
     * used.
     */
    override val viewModel: IncomingCallsViewModel2 by lazy {
        val owner = router as? ViewModelStoreOwner
        resolveViewModel(
            IncomingCallsViewModel2::class, owner?.viewModelStore ?: viewModelStore
        )
    }
    override val messageRes: Int = R.string.calls_chart_help
    override val titleRes: Int = R.string.calls_chart_title

    /**
     * The percent instance multiplies by 100 and keeps at most one decimal: 3 of 8 calls is 0.375,
     * shown as 37.5%, while 2 of 4 is shown as 50%.
     */
    private val percentFormat = (NumberFormat.getPercentInstance() as DecimalFormat).apply {
        positiveSuffix = "%"
        minimumFractionDigits = 0
        maximumFractionDigits = 1
    }

    /**
     * Lazy because requireActivity works only once the fragment is attached; the nine colours are
     * reused in turn when there are more phones than colours.
     */
    private val chartColors by lazy {
        requireActivity().let {
            listOf(
                ContextCompat.getColor(it, R.color.chart_1),
                ContextCompat.getColor(it, R.color.chart_2),
                ContextCompat.getColor(it, R.color.chart_3),
                ContextCompat.getColor(it, R.color.chart_4),
                ContextCompat.getColor(it, R.color.chart_5),
                ContextCompat.getColor(it, R.color.chart_6),
                ContextCompat.getColor(it, R.color.chart_7),
                ContextCompat.getColor(it, R.color.chart_8),
                ContextCompat.getColor(it, R.color.chart_9)
            )
        }
    }

    override fun createBinder(): ScreenBinder = bindLayout(R.layout.fragment_calls_chart) { root ->
        val title = root.findViewById<AnalyticsTitleView>(R.id.titleView)
        val filters = root.findViewById<OutlineLayout>(R.id.filtersView)
        bindTitle(title, filters)

        root.findViewById<ProgressBar>(R.id.chartLoadingView).let { progress ->
            root.findViewById<TextView>(R.id.chartEmptyView).let { empty ->
                val data = root.findViewById<LinearLayout>(R.id.chartDataView)
                bindLoadingState(progress, empty, data)
            }
        }

        root.findViewById<ReselectableSpinner>(R.id.filterSpinner).apply {
            adapter = DateRangeAdapter()
            // A user touch always writes the range, even an unchanged one, so reselecting makes
            // periodSelection emit again; a selection made in code writes only when the range
            // differs, which avoids an extra emission.
            onItemSelectedListener = { index, userTouched ->
                val selectedRange = DateRange.compactPeriods()[index]
                if (userTouched || selectedRange != viewModel.periodSelection.value) {
                    viewModel.periodSelection.value = selectedRange
                }
            }
        }

        root.findViewById<PieChart>(R.id.chart).let {
            LifecycleViewBinder(it, this@CallsChartFragment).apply {
                it.style()
                observeLiveData(viewModel.summary) { data ->
                    val dataSet = PieDataSet(data.calls.map { PieEntry(it.callsCount.toFloat()) }.toMutableList(), null).also {
                        it.colors = chartColors
                        it.setDrawValues(false)
                        it.sliceSpace = 2f
                    }
                    it.data = PieData(dataSet)
                    it.centerText = data.totalCount.toString()
                    it.invalidate()
                }
            }
        }

        root.findViewById<AnalyticsLegendView>(R.id.legendView).let {
            LifecycleViewBinder(it, this@CallsChartFragment).apply {
                observeLiveData(viewModel.summary) { data ->
                    val legend = data.calls.mapIndexed { i, tracking ->
                        val countString = requireActivity().resources.getQuantityString(R.plurals.calls_count, tracking.callsCount, tracking.callsCount)
                        // The share is this phone's calls divided by the total as a double, then
                        // formatted by percentFormat.
                        val percentString = data.totalCount.let { tracking.callsCount.toDouble()/ it }.let { percentFormat.format(it) }
                        val text = requireActivity().getString(R.string.calls_share, countString, percentString)
                        // i % size follows the pie's own colour cycling, so a tenth phone gets the
                        // first colour in both the chart and the legend.
                        AnalyticsLegendView.LegendItem(tracking.phoneName, text, chartColors[i % chartColors.size])
                    }
                    view.setLegend(legend)
                }
            }
        }
    }
}
