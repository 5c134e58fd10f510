/*
 * Shows one day of incoming calls as an hourly line chart plus a legend, driven by the shared view
 * model's selected date, selected call state and summary. The binder finds each view in the
 * inflated layout and wires it up. The date and state spinners write into the view model, and the
 * summary observers redraw the chart and legend. Each observation goes through a
 * LifecycleViewBinder tied to this screen. The summary carries two parallel hourly lists: combined
 * for all calls and selected for the chosen state.
 */
package app.activity

import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelStoreOwner
import app.R
import app.charts.styleChart
import app.charts.styleDataSet
import app.navigation.NavScreen
import app.ui.binding.LifecycleViewBinder
import app.ui.screens.TitledHelpScreen
import app.ui4.pickDate
import app.adapter4.DateAdapter
import app.adapter4.IncomingCallStateAdapter
import co.quateto.analytics.model.filter.IncomingCallState
import co.quateto.analytics.view.AnalyticsTitleView
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.belbero.ui.views.AnalyticsLegendView
import kotlinx.coroutines.launch
import java.text.NumberFormat

class DailyActivityScreen : TitledHelpScreen() {

    // Uses the router's ViewModelStore when it has one, otherwise this screen's own
    override val viewModel by lazy {
        val owner = (router as? ViewModelStoreOwner)?.viewModelStore ?: viewModelStore
        resolveViewModel(IncomingCallsViewModel::class, owner)
    }

    /**
     * Shows at most one decimal and drops trailing zeros, e.g. 100/3 formats as "33.3" and 50.0 as
     * "50".
     */
    private val numberFormat: NumberFormat = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 1
        minimumFractionDigits = 0
    }

    override val titleRes: Int = R.string.daily_activity_title

    override val messageRes: Int = R.string.daily_activity_message

    override fun createBinder(): NavScreen.ScreenBinder = bindLayout(R.layout.fragment_daily_activity) {
        val titleView: AnalyticsTitleView = requireView().findViewById(R.id.titleView)
        val filtersView: LinearLayout = requireView().findViewById(R.id.filtersView)
        bindTitle(titleView, filtersView)
        val chartLoadingView: ProgressBar = requireView().findViewById(R.id.chartLoadingView)
        val chartEmptyView: TextView = requireView().findViewById(R.id.chartEmptyView)
        val chartDataView: LinearLayout = requireView().findViewById(R.id.chartDataView)
        bindLoadingState(chartLoadingView, chartEmptyView, chartDataView)

        val dateSpinner: ReselectableSpinner = requireView().findViewById(R.id.dateSpinner)
        dateSpinner.adapter = DateAdapter()
        // pickDate suspends inside mainScope until the user picks a date. The result goes into
        // selectedDate, whose observer below copies it into the spinner's adapter.
        dateSpinner.onClickListener = {
            mainScope.launch {
                viewModel.selectedDate.value = (
                    (requireActivity() as FragmentActivity).supportFragmentManager
                        .pickDate(viewModel.selectedDate.value)
                )
            }
            true
        }
        val dateBinder = LifecycleViewBinder(dateSpinner, this@DailyActivityScreen)
        dateBinder.observeLiveData(viewModel.selectedDate) {
            (dateBinder.view.adapter as DateAdapter).date = it
        }

        val stateSpinner: ReselectableSpinner = requireView().findViewById(R.id.stateSpinner)
        stateSpinner.adapter = IncomingCallStateAdapter()
        // The spinner position indexes IncomingCallState.values() directly, so the adapter's item
        // order has to match the enum order.
        stateSpinner.onItemSelectedListener = { position, byUser ->
            val selectedCallState = IncomingCallState.values()[position]
            if (byUser || selectedCallState != viewModel.selectedState.value)
                viewModel.selectedState.value = selectedCallState
        }

        val chart: LineChart = requireView().findViewById(R.id.chart)
        val chartBinder = LifecycleViewBinder(chart, this@DailyActivityScreen)
        chart.styleChart()
        chartBinder.observeLiveData(viewModel.summary) {
            val missedColor: Int
            val missedFill: Drawable?

            if (it.isMissed) {
                missedColor = ContextCompat.getColor(requireActivity(), R.color.color_missed)
                missedFill = ContextCompat.getDrawable(requireActivity(), R.drawable.fill_missed)
            } else {
                missedColor = ContextCompat.getColor(requireActivity(), R.color.color_performed)
                missedFill = ContextCompat.getDrawable(requireActivity(), R.drawable.fill_performed)
            }

            // Zero points on odd hours (except the last hour) are left out
            val set1 = LineDataSet(
                it.combined.mapIndexed { index, value -> Entry(index.toFloat(), value.toFloat()) }.filter { !((it.y == 0f) && (it.x.toInt() % 2 != 0) && (it.x != 23f)) },
                String()
            ).styleDataSet(ContextCompat.getColor(requireActivity(),R.color.color_chart_primary), ContextCompat.getDrawable(requireActivity(), R.drawable.fill_chart_primary))

            // The selected-state series uses the same thinning and is drawn in the missed or
            // performed colour chosen above.
            val set2 = LineDataSet(
                it.selected.mapIndexed { index, value -> Entry(index.toFloat(), value.toFloat()) }.filter { !((it.y == 0f) && (it.x.toInt() % 2 != 0) && (it.x != 23f)) },
                String()
            ).styleDataSet(missedColor, missedFill)
            chart.data = LineData(set1, set2)
            // Scales the axis to the combined series, the larger of the two. With a peak of 40 the
            // axis runs from -2 to 41.5. When combined is empty the limit falls back to 0, giving
            // a range of 0 to 1.5.
            val limit = it.combined.maxOrNull()?.toFloat() ?: 0f
            chart.axisLeft.axisMinimum = -limit/20
            chart.axisLeft.axisMaximum = limit+1.5f
            // A step of one keeps the left-axis labels on whole call counts.
            chart.axisLeft.granularity = 1f
            // Forces a redraw, because the data and axis bounds were changed in place.
            chart.invalidate()
        }

        val legend: AnalyticsLegendView = requireView().findViewById(R.id.legend)
        val legendBinder = LifecycleViewBinder(legend, this@DailyActivityScreen)
        legendBinder.observeLiveData(viewModel.summary) {
            val analyticsPerformedValue = it.selected.sum()
            val analyticsAllValue = it.combined.sum()

            // The first entry pairs the selected-state count with its share of all calls. For
            // example, 12 of 40 gives the count text and "30%".
            val missedDescription = listOf(
                this@bindLayout.resources.getQuantityString(R.plurals.incoming_calls_count,
                    analyticsPerformedValue, analyticsPerformedValue),
                "${numberFormat.format(analyticsPerformedValue * 100f / analyticsAllValue)}%"
            ).joinToString(" · ")

            val allDescription = listOf(
                this@bindLayout.resources.getQuantityString(R.plurals.incoming_calls_count,
                    analyticsAllValue, analyticsAllValue), "100%").joinToString(" · ")

            // Falls back to PERFORMED for the legend title when no state has been selected yet.
            val callState = viewModel.selectedState.value ?: IncomingCallState.PERFORMED

            // The first item describes the selected state and the second describes all incoming
            // calls, which is always shown as 100%. Their colours match the two chart series.
            val items = listOf(
                AnalyticsLegendView.LegendItem(
                    title = requireActivity().getString(callState.titleRes),
                    description = missedDescription,
                    color = if (it.isMissed) ContextCompat.getColor(requireActivity(),
                        R.color.color_missed) else ContextCompat.getColor(requireActivity(),
                        R.color.color_performed)
                ),
                AnalyticsLegendView.LegendItem(
                    title = requireActivity().getString(R.string.analytics_incoming_calls),
                    description = allDescription,
                    color = ContextCompat.getColor(requireActivity(),R.color.color_chart_primary)
                )
            )
            // Rebuilt on every summary emission, so the legend stays in step with the chart that
            // observes the same LiveData.
            legendBinder.view.setLegend(items)
        }
    }
}
