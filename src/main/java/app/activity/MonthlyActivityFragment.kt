/*
 * Shows one month of call activity as a coloured calendar, with a legend and a tooltip for each
 * tapped day. The binder wires the title and filters, the loading, empty and content views, and a
 * month spinner that writes into the view model's selected month. It then observes the stage chart
 * to colour the calendar tiles and the stage summaries to build the legend rows. A tile tap looks
 * up that day's count in the monthly calls and opens a popup above the tile, and a flag keeps a
 * single popup open until it is dismissed.
 */
package app.activity

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.R
import app.adapter4.YearMonthAdapter
import app.threshold.ThresholdLookup
import app.ui.binding.LifecycleViewBinder
import app.ui.screens.TitledHelpScreen
import co.quateto.analytics.view.AnalyticsTitleView
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.belbero.monthlyactivity.MonthlyActivityView
import com.belbero.ui.views.AnalyticsLegendView
import org.joda.time.DateTime
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlin.math.roundToInt

class MonthlyActivityFragment : TitledHelpScreen() {

    override val viewModel: ActivityViewModel by viewModel()
    override val titleRes: Int = R.string.monthly_activity_title
    override val messageRes: Int = R.string.monthly_activity_help

    /**
     * Percent instance scales the ratio by 100 and keeps at most one fraction digit, so 0.125
     * shows as 12.5% and 0.25 as 25%.
     */
    private val percentFormat = (NumberFormat.getPercentInstance() as DecimalFormat).apply {
        positiveSuffix = "%"
        minimumFractionDigits = 0
        maximumFractionDigits = 1
    }

    /**
     * Set when a popup opens and cleared only by that popup's dismiss listener.
     */
    private var isTooltipShowing = false

    /**
     * Lazy because requireActivity needs an attached fragment. Both the calendar and the legend
     * index this list by stage level, so a level outside 0 to 3 would throw.
     */
    private val legendColors by lazy {
        requireActivity().run {
            listOf(
                ContextCompat.getColor(this, R.color.legend_color_1),
                ContextCompat.getColor(this, R.color.legend_color_2),
                ContextCompat.getColor(this, R.color.legend_color_3),
                ContextCompat.getColor(this, R.color.legend_color_4)
            )
        }
    }

    override fun createBinder() = bindLayout(R.layout.fragment_monthly_activity) {
        val titleView = requireView().findViewById<AnalyticsTitleView>(R.id.titleView)
        val filtersView = requireView().findViewById<OutlineLayout>(R.id.filtersView)
        bindTitle(titleView, filtersView)

        val progressView = requireView().findViewById<ProgressBar>(R.id.chartLoadingView)
        val errorView = requireView().findViewById<TextView>(R.id.chartEmptyView)
        val contentView = requireView().findViewById<LinearLayout>(R.id.chartDataView)
        bindLoadingState(progressView, errorView, contentView)

        val monthsAdapter = YearMonthAdapter()
        val monthsSpinner = requireView().findViewById<ReselectableSpinner>(R.id.monthSpinner)
        monthsSpinner.adapter = monthsAdapter
        // The month is written only on a user pick or a real change, so a programmatic selection
        // of the month already chosen does not re-emit the same value.
        monthsSpinner.onItemSelectedListener = { position, fromUser ->
            val month = monthsAdapter.months[position]
            if (fromUser || month != viewModel.selectedMonthSource.value) {
                viewModel.selectedMonthSource.value = month
            }
        }

        val calendarView = requireView().findViewById<MonthlyActivityView>(R.id.monthlyActivityView)
        val calendarViewBinder = LifecycleViewBinder(calendarView, this@MonthlyActivityFragment).apply {
            // Each stage becomes a pair of its minimum count and its level colour, and the lookup
            // picks the tile colour from these thresholds.
            observeLiveData(viewModel.stageChart) {
                view.setColorEvaluator(ThresholdLookup(it.stages.map { stage ->
                    stage.minCount to legendColors[stage.level]
                }.toTypedArray()))
                // The month is passed zero-based here, so March (monthOfYear 3) is sent as 2.
                view.setData(
                    viewModel.getSelectedMonth().year,
                    viewModel.getSelectedMonth().monthOfYear - 1,
                    it.data
                )
            }
        }
        // Builds a midnight date for the tapped day in the selected month. The count falls back to
        // 0 when calls are not loaded or no entry matches that date.
        calendarViewBinder.view.setOnTileClickListener { column, row, day ->
            val date = DateTime(
                viewModel.getSelectedMonth().year,
                viewModel.getSelectedMonth().monthOfYear,
                day,
                0,
                0
            )
            // Calls recorded on the tapped day, matched by calendar date only
            val count = viewModel.monthlyCalls.value?.data?.data?.toList()?.firstOrNull { (callDate, _) ->
                callDate.dayOfMonth == date.dayOfMonth &&
                    callDate.monthOfYear == date.monthOfYear &&
                    callDate.year == date.year
            }?.second ?: 0
            // The row is passed one higher than the tapped tile's own index.
            showDayTooltip(date, count, column, row + 1)
        }

        val legendView = requireView().findViewById<AnalyticsLegendView>(R.id.legendView)
        val legendViewBinder = LifecycleViewBinder(legendView, this@MonthlyActivityFragment).apply {
            observeLiveData(viewModel.stageSummaries) { callsData ->
                val legend = callsData.map { desc ->
                    val range = when {
                        // With no maximum and no minimum, the stage shows the "none" text.
                        desc.stage.maxCount == 0 && desc.stage.minCount == 0 ->
                            requireActivity().getString(R.string.legend_range_none)
                        // A zero maximum with a nonzero minimum is open-ended, so a stage with min
                        // 5 and max 0 shows only the minimum. Every other case shows a "between"
                        // range.
                        desc.stage.maxCount == 0 && desc.stage.minCount != 0 ->
                            requireActivity().getString(R.string.legend_range_min,
                                requireActivity().resources.getQuantityString(
                                    R.plurals.range_calls,
                                    desc.stage.minCount,
                                    desc.stage.minCount
                                )
                            )
                        else ->
                            requireActivity().getString(R.string.legend_range_between,
                                desc.stage.minCount,
                                requireActivity().resources.getQuantityString(
                                    R.plurals.range_calls,
                                    desc.stage.maxCount,
                                    desc.stage.maxCount
                                )
                            )
                    }
                    // The day count picks the plural form and also fills the text.
                    val days = requireActivity().resources.getQuantityString(R.plurals.days, desc.count, desc.count)
                    // Each legend row combines the range text, the days with their percentage
                    // share, and the stage's colour.
                    AnalyticsLegendView.LegendItem(
                        range,
                        requireActivity().getString(
                            R.string.legend_description,
                            days,
                            percentFormat.format(desc.ratio)
                        ),
                        legendColors[desc.stage.level]
                    )
                }
                view.setLegend(legend)
            }
        }
    }

    private fun showDayTooltip(date: DateTime, count: Int, column: Int, row: Int) {

        // Returning early stops a second tap from stacking another popup over the open one.
        if (isTooltipShowing) {
            return
        }
        isTooltipShowing = true

        val tooltipView = View.inflate(requireActivity(), R.layout.view_day_tooltip, null)
        tooltipView.findViewById<TextView>(R.id.tooltipText).text =
            requireActivity().getString(R.string.day_tooltip,
                date.toString("dd.MM.yyyy"),
                requireActivity().resources.getQuantityString(R.plurals.tooltip_calls, count, count))

        // Measuring with UNSPECIFIED gives the view's natural size before it is attached. That
        // size sets the window size and is used to centre the popup.
        tooltipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val tooltipWindow = PopupWindow(tooltipView, tooltipView.measuredWidth, tooltipView.measuredHeight, true)

        val viewLocation = IntArray(2)

        val calendarView = requireView().findViewById<MonthlyActivityView>(R.id.monthlyActivityView)

        // For example, with column 2, tileSize 40, spacing 4 and a tooltip 60 wide, x is the
        // view's left edge plus 2.5 × 40 + 2 × 4 − 30, which is 78.
        calendarView.getLocationOnScreen(viewLocation)
        // Centre the tooltip horizontally on the tile and place its bottom at the tile's position
        val x = viewLocation[0] + (column + 0.5) * calendarView.tileSize + column * calendarView.tileSpacing - tooltipView.measuredWidth / 2f
        val y = viewLocation[1] + (row + 0.5) * calendarView.tileSize+ row * calendarView.tileSpacing - tooltipView.measuredHeight

        tooltipWindow.animationStyle = R.style.tooltip_animation
        // Clearing the flag on dismiss lets the next tile tap show a new popup.
        tooltipWindow.setOnDismissListener {
            isTooltipShowing = false
        }

        // NO_GRAVITY makes the rounded x and y absolute screen coordinates, which match the
        // getLocationOnScreen origin.
        tooltipWindow.showAtLocation(requireView(), Gravity.NO_GRAVITY, x.roundToInt(), y.roundToInt())
    }
}
