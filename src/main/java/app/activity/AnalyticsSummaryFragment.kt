/*
 * Shows campaign analytics: a period dropdown that writes the view model's range selection, up to
 * 20 campaign rows with a calls/cost label and a cost bar, and a legend that counts active and
 * finished campaigns. createBinder wires the views once the layout is bound. Two
 * LifecycleViewBinders observe the same campaigns LiveData separately, one filling the rows and
 * one the legend. Each bar is scaled against the largest cost among the displayed rows. Bar data
 * needs the bar's measured width, so it is built either at once or after the bar's first layout
 * pass. Colours and the no-calls text are read lazily through requireActivity, so they must first
 * be used while the fragment is attached.
 */
package app.activity

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.R
import app.chart.bindRows
import app.filter2.DateRange
import app.filter2.DateRangeAdapter
import app.parcel.CurrencyFormatter
import app.ui.binding.LifecycleViewBinder
import app.ui.dpToPx
import app.ui.screens.TitledHelpScreen
import co.quateto.analytics.view.AnalyticsTitleView
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.belbero.ui.views.AnalyticsLegendView
import com.belbero.ui.views.HorizontalDistributionView

class AnalyticsSummaryFragment : TitledHelpScreen() {

    override val viewModel: CallChartsViewModel by viewModel()
    override val messageRes = R.string.campaigns_help
    override val titleRes = R.string.campaigns_title

    /**
     * Used for bars and legend entries of campaigns that are not finished; otherColor is used for
     * finished ones.
     */
    private val accentColor by lazy { ContextCompat.getColor(requireActivity(), R.color.campaign_active) }
    private val otherColor by lazy { ContextCompat.getColor(requireActivity(), R.color.campaign_inactive) }
    private val noCallsText by lazy { requireActivity().getString(R.string.no_calls) }

    override fun createBinder() = createLayoutBinder(R.layout.fragment_analytics_campaigns) {
        val analyticsTitle = requireView().findViewById<AnalyticsTitleView>(R.id.titleView)
        val filters = requireView().findViewById<OutlineLayout>(R.id.filtersView)
        bindTitle(analyticsTitle, filters)

        val loadingBar = requireView().findViewById<ProgressBar>(R.id.chartLoadingView)
        val messageText = requireView().findViewById<TextView>(R.id.chartEmptyView)
        val contentPanel = requireView().findViewById<LinearLayout>(R.id.chartDataView)
        bindLoadingState(loadingBar, messageText, contentPanel)

        // Period dropdown driving rangeSelection; a reselected item is always applied again.
        requireView().findViewById<ReselectableSpinner>(R.id.periodSpinner).apply {
            adapter = DateRangeAdapter()
            // The initial position is the index of the current range in compactPeriods, or -1 if
            // that range is not in the list.
            setSelectionSilently(DateRange.compactPeriods().indexOf(viewModel.rangeSelection.value))
            // Comparing with the current value skips writes for a plain selection of the same
            // range, while a reselection still writes it again.
            onItemSelectedListener = { position, reselected ->
                val newRange = DateRange.compactPeriods()[position]
                if (reselected || newRange != viewModel.rangeSelection.value)
                    viewModel.rangeSelection.value = newRange
            }
        }

        // Campaign rows: name, calls label and a cost bar relative to the highest cost shown.
        val chartContainer = requireView().findViewById<LinearLayout>(R.id.campaignsView)
        val chartBinder = LifecycleViewBinder(chartContainer, this@AnalyticsSummaryFragment)

        chartBinder.observeLiveData(viewModel.campaigns) { campaigns ->
            if (campaigns.isEmpty() && campaigns.all { it.uniqCallsCount == 0 }) {
                return@observeLiveData
            }
            // The legend takes the same first 20 campaigns, so its counts match the rows shown.
            val displayedCampaigns = campaigns.take(20)
            // With costs 50, 200 and 0, maxCost is 200 and the bars get ratios 0.25, 1 and 0. If
            // no cost is positive, the 1.0 fallback prevents division by zero.
            val maxCost = displayedCampaigns
                .maxByOrNull { it.costUniqCalls }
                ?.takeIf { it.costUniqCalls > 0.0 }
                ?.costUniqCalls
                // Falls back to 1.0 when no campaign has a positive cost.
                ?: 1.0

            val chartView = chartBinder.view
            bindRows(
                chartView,
                displayedCampaigns,
                { View.inflate(requireActivity(), R.layout.item_ad_campaign_summary, null) }
            ) { view, _, item ->
                val nameText = view.findViewById<TextView>(R.id.campaignName)
                nameText.text = item.name

                val callsText = view.findViewById<TextView>(R.id.campaignCalls)
                callsText.text = formatCallsLabel(view.context, item.uniqCallsCount, item.costUniqCalls)

                val distribution = view.findViewById<HorizontalDistributionView>(R.id.campaignCost)
                // The bar's width is needed for the gap fraction, so an unmeasured bar waits for its layout pass.
                if (distribution.measuredWidth == 0) {
                    distribution.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int, top: Int, right: Int, bottom: Int,
                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                        ) {
                            // The listener removes itself first so it runs for one layout only;
                            // otherwise every later layout would rebuild and reassign the data.
                            v.removeOnLayoutChangeListener(this)
                            v as HorizontalDistributionView
                            // This uses the item and maxCost captured from the emission that
                            // created the listener.
                            v.data = (buildDistributionData(v, item.costUniqCalls, maxCost, item.alreadyFinished))
                        }
                    })
                } else {
                    distribution.data = (buildDistributionData(distribution, item.costUniqCalls, maxCost, item.alreadyFinished))
                }
            }
        }

        // Legend
        val legend = requireView().findViewById<AnalyticsLegendView>(R.id.legendView)
        val legendBinder = LifecycleViewBinder(legend, this@AnalyticsSummaryFragment)

        legendBinder.observeLiveData(viewModel.campaigns) { campaigns ->
            val displayed = campaigns.take(20)
            val finishedCount = displayed.count { it.alreadyFinished }
            // Every displayed campaign counts as either finished or in progress, so the two counts
            // add up to the number of rows.
            val inProgressCount = displayed.size - finishedCount

            val legendView = legendBinder.view
            val ctx = this@createLayoutBinder.context
            // listOfNotNull drops the entry whose count is zero; for example, 3 finished and 0
            // active campaigns yield only the inactive legend item.
            legendView.setLegend(listOfNotNull(
                if (inProgressCount != 0)
                    AnalyticsLegendView.LegendItem(
                        ctx.getString(R.string.analytics_campaigns_active),
                        ctx.resources.getQuantityString(R.plurals.analytics_campaigns, inProgressCount, inProgressCount),
                        accentColor
                    )
                else null,
                if (finishedCount != 0)
                    AnalyticsLegendView.LegendItem(
                        ctx.getString(R.string.analytics_campaigns_inactive),
                        ctx.resources.getQuantityString(R.plurals.analytics_campaigns, finishedCount, finishedCount),
                        otherColor
                    )
                else null
            ))
        }
    }

    private fun buildDistributionData(
        view: HorizontalDistributionView,
        costUniqCalls: Double,
        maxCost: Double,
        alreadyFinished: Boolean,
    ): HorizontalDistributionView.SegmentData {
        val totalWidth = view.measuredWidth
        // This turns 4dp into a fraction of the bar's width; for example, 8px on a 400px bar gives
        // 0.02.
        val gapFraction = 4.dpToPx().toFloat() / totalWidth  // 4dp in px -> normalized

        // This ratio lies between 0 and 1 for non-negative costs, because maxCost is the largest
        // displayed cost or the 1.0 fallback.
        val activeFraction = (costUniqCalls / maxCost).toFloat()
        // The segment length is activeFraction + (1 - activeFraction) * gapFraction. With 0.25 and
        // 0.02 that gives 0.265; a zero cost still gets a sliver of gapFraction, and a full bar
        // stays at 1.
        return HorizontalDistributionView.SegmentData(
            listOf(
                HorizontalDistributionView.SegmentData.Segment(
                    activeFraction + (1f - activeFraction) * gapFraction,
                    if (alreadyFinished) otherColor else accentColor
                ),
            )
        )
    }

    // calls first, then cost; the no-calls text stands in for the calls count when there are none
    private fun formatCallsLabel(context: Context, calls: Int, cost: Double): String {
        // With zero calls, the plural resource is skipped and the fixed no-calls string is used
        // instead.
        val callsLabel =
            if (calls == 0) noCallsText
            else context.resources.getQuantityString(R.plurals.unique_calls, calls, calls)
        // The label is joined as "<calls label> · <formatted cost>", and the cost is shown even
        // when there are no calls.
        return listOf(callsLabel, CurrencyFormatter.formatAmount(cost))
            .joinToString(" · ")
    }
}
