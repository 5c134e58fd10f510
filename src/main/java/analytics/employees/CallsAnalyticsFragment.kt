/*
 * Shows call-duration analytics for a chosen period. A spinner writes the selected DateRange into
 * the view model's period, and every view observes that model's callsDuration LiveData. The same
 * data drives a horizontal distribution bar, a legend whose colours match the bar's segments by
 * bucket index, and two text fields for average duration and total calls.
 */
package analytics.employees

import analytics.R
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.map
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.bindTextFromView
import co.quateto.analytics.view.AnalyticsTitleView
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.belbero.ui.views.AnalyticsLegendView
import com.belbero.ui.views.HorizontalDistributionView
import app.filter2.DateRange
import app.filter2.DateRangeAdapter
import app.ui4.formatDuration
import app.ui.screens.TitledHelpScreen
import java.text.DecimalFormat
import java.text.NumberFormat

class CallsAnalyticsFragment : TitledHelpScreen() {

    /**
     * The view model is obtained through the host activity cast to ViewModelStoreOwner, so state
     * such as the selected period lives at the activity's scope rather than in this fragment
     * alone.
     */
    override val viewModel: CallsDurationViewModel by viewModel(from = { activity as? ViewModelStoreOwner })
    private val title : Int = R.string.calls_analytics_title
    private val info : Int = R.string.calls_analytics_info
    /**
     * Lazy because requireActivity() only works once the fragment is attached. Buckets pick colour
     * index % 9, so a tenth bucket reuses the first colour.
     */
    private val chartColors by lazy {
        val context = requireActivity()
        listOf(
            ContextCompat.getColor(context, R.color.chart_color_1),
            ContextCompat.getColor(context, R.color.chart_color_2),
            ContextCompat.getColor(context, R.color.chart_color_3),
            ContextCompat.getColor(context, R.color.chart_color_4),
            ContextCompat.getColor(context, R.color.chart_color_5),
            ContextCompat.getColor(context, R.color.chart_color_6),
            ContextCompat.getColor(context, R.color.chart_color_7),
            ContextCompat.getColor(context, R.color.chart_color_8),
            ContextCompat.getColor(context, R.color.chart_color_9)
        )
    }

    /**
     * Formats a fraction as a percentage with at most one decimal place and a bare % suffix, e.g.
     * 0.125 becomes 12.5% and 0.25 becomes 25%.
     */
    private val percentFormat = (NumberFormat.getPercentInstance() as DecimalFormat).apply {
        positiveSuffix = "%"
        minimumFractionDigits = 0
        maximumFractionDigits = 1
    }

    override val messageRes: Int get() = info
    override val titleRes: Int get() = title

    override fun createBinder() = bindLayout(R.layout.fragment_calls_analytics) {
        bindTitle(
            requireView().findViewById<AnalyticsTitleView>(R.id.titleView),
            requireView().findViewById<OutlineLayout>(R.id.filtersView)
        )
        bindLoadingState(
            requireView().findViewById<ProgressBar>(R.id.chartLoadingView),
            requireView().findViewById<TextView>(R.id.chartEmptyView),
            requireView().findViewById<LinearLayout>(R.id.chartDataView)
        )
        // The spinner position indexes DateRange.compactPeriods(), so the adapter's item order
        // must match that list. A plain selection writes the period only when it differs from the
        // current value, which skips a redundant update.
        requireView().findViewById<ReselectableSpinner>(R.id.periodSpinner).apply {
            adapter = DateRangeAdapter()
            // a reselected item forces the period to be set again
            onItemSelectedListener = { position, reselected ->
                val range = DateRange.compactPeriods()[position]
                if (reselected || range != viewModel.period.value)
                    viewModel.period.value = range
            }
        }
        val distributionBinder = LifecycleViewBinder(
            requireView().findViewById<HorizontalDistributionView>(R.id.distributionView),
            this@CallsAnalyticsFragment
        )
        // Each segment's width is its bucket's share of all calls, e.g. 30 of 120 calls gives
        // 0.25. The colour is picked by bucket index, the same rule the legend uses.
        distributionBinder.observeLiveData(viewModel.callsDuration) { callsData ->
            distributionBinder.view.data = (HorizontalDistributionView.SegmentData(callsData.data.mapIndexed { index, data ->
                HorizontalDistributionView.SegmentData.Segment(
                    data.amount.toFloat() / callsData.totalCalls,
                    chartColors[index % chartColors.size]
                )
            }))
        }
        val legendBinder = LifecycleViewBinder(
            requireView().findViewById<AnalyticsLegendView>(R.id.legendView),
            this@CallsAnalyticsFragment
        )
        // Zero-amount buckets are dropped from the legend. Legend colours keep each bucket's
        // original index, so they match the segments.
        legendBinder.observeLiveData(viewModel.callsDuration) { callsData ->
            legendBinder.view.setLegend(callsData.data.withIndex().filter { it.value.amount != 0 }.map { (index, data) ->
                val value = when {
                    // The label depends on which bounds are present: only to gives an "up to"
                    // text, only from a "more than" text, and both give a range. With neither
                    // bound the label is empty. Each plural form follows the number it shows.
                    data.from == null && data.to != null -> requireActivity().getString(R.string.calls_duration_up_to, requireActivity().resources.getQuantityString(R.plurals.duration_value, data.to, data.to))
                    data.from != null && data.to == null -> requireActivity().getString(R.string.calls_duration_more_than, requireActivity().resources.getQuantityString(R.plurals.duration_value, data.from, data.from))
                    data.from != null && data.to != null -> requireActivity().getString(R.string.calls_duration_range, data.from, requireActivity().resources.getQuantityString(R.plurals.duration_value, data.to, data.to))
                    else -> ""
                }
                val calls = requireActivity().resources.getQuantityString(R.plurals.calls_count, data.amount, data.amount)
                // This is the same share as the bar, computed as a Double for the percent
                // formatter, e.g. 3 of 12 calls gives 0.25, shown as 25%.
                val percent = data.amount.toDouble() / callsData.totalCalls
                AnalyticsLegendView.LegendItem(value, requireActivity().getString(R.string.calls_amount_with_percent, calls, percentFormat.format(percent)), chartColors[index % chartColors.size])
            })
        }
        LifecycleViewBinder(requireView().findViewById<TextView>(R.id.averageDurationView), this@CallsAnalyticsFragment)
            .bindTextFromView(viewModel.callsDuration.map {
                // toInt() drops any fractional part of the average before it is formatted.
                it.averageDuration.toInt().formatDuration(this@bindLayout.context)
            })
        LifecycleViewBinder(requireView().findViewById<TextView>(R.id.totalCallsView), this@CallsAnalyticsFragment)
            .bindTextFromView(viewModel.callsDuration.map {
                it.totalCalls.toString()
            })
    }
}
