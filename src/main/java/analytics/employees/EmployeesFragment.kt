/*
 * Shows a ranking of employees by one chosen metric, with a legend giving the per-employee average
 * of that metric and spinners that filter the ranking. When the layout is bound, each spinner's
 * adapter and listener share one list of values, and the listener writes the selected value into
 * the matching view model field. The view model's results live data is observed twice. One
 * observer renders up to twenty ranked rows and the other rebuilds the legend. Both read the view
 * model's current sorting when they run, so a row's detail text and the legend describe the same
 * metric.
 */
package analytics.employees

import analytics.R
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelStoreOwner
import app.adapter4.EmployeesSortingAdapter
import app.adapter4.IncomingDestinationAdapter
import app.adapter4.OutgoingDestinationAdapter
import app.filter2.DateRange
import app.filter2.DateRangeAdapter
import app.navigation.NavScreen
import app.parcel.CurrencyFormatter
import app.parcel.IdHolder
import app.ui.binding.LifecycleViewBinder
import app.ui.binding.bindVisibility
import app.ui4.formatMinutes
import app.ui4.setSelectableBackground
import app.chart.bindRows
import app.ui.screens.TitledHelpScreen
import co.quateto.analytics.model.EmployeeResult
import co.quateto.analytics.model.filter.EmployeesSorting
import co.quateto.analytics.model.filter.IncomingDestination
import co.quateto.analytics.model.filter.OutgoingDestination
import co.quateto.analytics.view.AnalyticsTitleView
import co.quateto.core.ui.view.OutlineLayout
import co.quateto.core.ui.view.avatar.AvatarImageView
import co.quateto.core.ui.view.spinner.ReselectableSpinner
import com.belbero.ui.views.AnalyticsLegendView

class EmployeesFragment : TitledHelpScreen() {

    // Uses the parent screen's view model store when it has one, otherwise this screen's own.
    override val viewModel: EmployeesResultsViewModel by lazy {
        val store = (parentController as? ViewModelStoreOwner)?.viewModelStore ?: viewModelStore
        resolveViewModel(
            EmployeesResultsViewModel::class, store
        )
    }

    override val titleRes: Int = R.string.analytics_employees_title
    /**
     * Initialising this property when the fragment is constructed reads the lazy viewModel, so the
     * view model store is looked up at construction time and not at first use.
     */
    override val messageRes: Int =
        if (viewModel.params.telephonyAvailable)
            R.string.analytics_employees_help_telephony else
                R.string.analytics_employees_help

    override fun createBinder(): NavScreen.ScreenBinder = createLayoutBinder(
        layoutRes = R.layout.fragment_employees,
        onBind = BindLayoutAction()
    )

    /**
     * Builds the single legend item, holding the integer average of the selected metric across
     * every given result. The list must be non-empty, because its size is the divisor. For
     * example, answered counts 3, 4 and 6 give 13 / 3 = 4, since the remainder is dropped. The
     * average is passed both as the plural quantity and as the format argument.
     */
    private fun buildLegendFor(sorting: EmployeesSorting, data: List<EmployeeResult>) : AnalyticsLegendView.LegendItem = when (sorting) {

        EmployeesSorting.INCOMING_ANSWERED -> {
            val average = data.sumBy { it.incomingAnswered } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_calls),
                description = requireActivity().resources.getQuantityString(R.plurals.calls, average, average),
                color = null
            )
        }

        EmployeesSorting.INCOMING_MISSED -> {
            val average = data.sumBy { it.incomingMissed } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_calls),
                description = requireActivity().resources.getQuantityString(R.plurals.calls, average, average),
                color = null
            )
        }

        EmployeesSorting.OUTGOING -> {
            val average = data.sumBy { it.outgoing } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_calls),
                description = requireActivity().resources.getQuantityString(R.plurals.calls, average, average),
                color = null
            )
        }

        EmployeesSorting.CALLS_DURATION -> {
            // Durations are divided by 60 after averaging and shown as minutes. For example, 150
            // and 90 give 240 / 2 = 120, then 120 / 60 = 2 minutes. Both divisions truncate, so
            // 100 and 50 give 75, then 1 minute.
            val average = data.sumBy { it.callsDuration } / data.size / 60
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_duration),
                description = average.formatMinutes(requireActivity()),
                color = null
            )
        }

        EmployeesSorting.SUCCESSFUL_DEALS -> {
            val average = data.sumBy { it.successfulDeals } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_deals),
                description = requireActivity().resources.getQuantityString(R.plurals.deals, average, average),
                color = null
            )
        }

        EmployeesSorting.FAILED_DEALS -> {
            val average = data.sumBy { it.failedDeals } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_deals),
                description = requireActivity().resources.getQuantityString(R.plurals.deals, average, average),
                color = null
            )
        }

        EmployeesSorting.DONE_TASKS -> {
            val average = data.sumBy { it.doneTasks } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_tasks),
                description = requireActivity().resources.getQuantityString(R.plurals.tasks, average, average),
                color = null
            )
        }

        EmployeesSorting.DEAL_MESSAGES -> {
            val average = data.sumBy { it.dealMessages } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_messages),
                description = requireActivity().resources.getQuantityString(R.plurals.messages, average, average),
                color = null
            )
        }

        EmployeesSorting.CREATED_TASKS -> {
            val average = data.sumBy { it.createdTasks } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_tasks),
                description = requireActivity().resources.getQuantityString(R.plurals.tasks, average, average),
                color = null
            )
        }

        EmployeesSorting.CREATED_CLIENTS -> {
            val average = data.sumBy { it.createdClients } / data.size
            AnalyticsLegendView.LegendItem(
                title = requireActivity().getString(R.string.analytics_employees_average_clients),
                description = requireActivity().resources.getQuantityString(R.plurals.clients, average, average),
                color = null
            )
        }

    }

    /**
     * Produces the detail line for one row, showing that employee's own value for the selected
     * metric. Most branches are a single pluralised count, and the deal branches fill a string
     * template.
     */
    private fun formatResultFor(sorting: EmployeesSorting, result: EmployeeResult) : String = when (sorting) {

        EmployeesSorting.INCOMING_ANSWERED ->
            requireActivity().resources.getQuantityString(R.plurals.answered_calls, result.incomingAnswered, result.incomingAnswered)

        EmployeesSorting.INCOMING_MISSED ->
            requireActivity().resources.getQuantityString(R.plurals.missed_calls, result.incomingMissed, result.incomingMissed)

        EmployeesSorting.OUTGOING ->
            requireActivity().resources.getQuantityString(R.plurals.outgoing_calls, result.outgoing, result.outgoing)

        // Whole minutes only: 119 becomes 1 minute, and any value under 60 becomes 0.
        EmployeesSorting.CALLS_DURATION ->
            (result.callsDuration / 60).formatMinutes(requireActivity())

        // Successful deals combine the pluralised count with the formatted total cost, both
        // inserted into one template.
        EmployeesSorting.SUCCESSFUL_DEALS -> {

            val deals = requireActivity().resources.getQuantityString(
                R.plurals.deals,
                result.successfulDeals,
                result.successfulDeals
            )
            val amount = CurrencyFormatter.formatAmount(result.successfulDealsCost)

            requireActivity().getString(R.string.analytics_employees_successful_deals, deals, amount)
        }

        // Failed deals show only the count, with no amount.
        EmployeesSorting.FAILED_DEALS -> {

            val deals = requireActivity().resources.getQuantityString(
                R.plurals.deals,
                result.failedDeals,
                result.failedDeals
            )

            requireActivity().getString(R.string.analytics_employees_failed_deals, deals)
        }

        EmployeesSorting.DONE_TASKS ->
            requireActivity().resources.getQuantityString(R.plurals.done_tasks, result.doneTasks, result.doneTasks)

        EmployeesSorting.DEAL_MESSAGES ->
            requireActivity().resources.getQuantityString(R.plurals.messages, result.dealMessages, result.dealMessages)

        EmployeesSorting.CREATED_TASKS ->
            requireActivity().resources.getQuantityString(R.plurals.created_tasks, result.createdTasks, result.createdTasks)

        EmployeesSorting.CREATED_CLIENTS ->
            requireActivity().resources.getQuantityString(R.plurals.created_clients, result.createdClients, result.createdClients)
    }

    /**
     * The onBind callback for the layout. It looks up the views and hands them to the title and
     * loading-state helpers, then wires every filter spinner to the view model. After that it
     * binds the chart views' visibility and starts the two results observers.
     */
    private inner class BindLayoutAction : (NavScreen.BinderScope, View) -> Unit {

        override fun invoke(binder: NavScreen.BinderScope, root: View) {

            val titleView: AnalyticsTitleView = root.findViewById(
                R.id.titleView
            )

            val filtersView: LinearLayout = root.findViewById(
                R.id.filtersView
            )

            bindTitle(titleView, filtersView)

            val chartLoadingView: ProgressBar = root.findViewById(
                R.id.chartLoadingView
            )

            val chartEmptyView: TextView = root.findViewById(
                R.id.chartEmptyView
            )

            val chartDataView: LinearLayout = root.findViewById(
                R.id.chartDataView
            )

            bindLoadingState(chartLoadingView, chartEmptyView, chartDataView)

            // The same array feeds the adapter and the listener, so a spinner position maps to the
            // same DateRange on both sides.
            val dateRanges = DateRange.compactPeriods()

            root.findViewById<ReselectableSpinner>(
                R.id.daysSpinner
            ).adapter = DateRangeAdapter(dateRanges)

            root.findViewById<ReselectableSpinner>(
                R.id.daysSpinner
            ).onItemSelectedListener = DateRangeSelectionListener(dateRanges)

            // The adapter and SortingSelectionListener both index viewModel.params.sortingOptions,
            // which keeps positions aligned with the options shown.
            root.findViewById<ReselectableSpinner>(
                R.id.sortingSpinner
            ).adapter = EmployeesSortingAdapter(viewModel.params.sortingOptions)

            root.findViewById<ReselectableSpinner>(
                R.id.sortingSpinner
            ).onItemSelectedListener = SortingSelectionListener()

            // The destination spinners get an adapter and listener only in this branch. Otherwise
            // their layouts are hidden, and the view model's destination values are never set from
            // here.
            if (viewModel.params.telephonyAvailable) {

                root.findViewById<ReselectableSpinner>(
                    R.id.incomingDestinationSpinner
                ).adapter = IncomingDestinationAdapter()

                root.findViewById<ReselectableSpinner>(
                    R.id.incomingDestinationSpinner
                ).onItemSelectedListener = IncomingDestinationListener()

                root.findViewById<ReselectableSpinner>(
                    R.id.outgoingDestinationSpinner
                ).adapter = OutgoingDestinationAdapter()

                root.findViewById<ReselectableSpinner>(
                    R.id.outgoingDestinationSpinner
                ).onItemSelectedListener = OutgoingDestinationListener()

            } else {

                root.findViewById<OutlineLayout>(
                    R.id.incomingDestinationLayout
                ).visibility = View.GONE

                root.findViewById<OutlineLayout>(
                    R.id.outgoingDestinationLayout
                ).visibility = View.GONE
            }

            // Each chart state view's visibility follows its own view model flag, through a binder
            // tied to this fragment's lifecycle.
            LifecycleViewBinder(
                root.findViewById<ProgressBar>(R.id.chartLoadingView),
                this@EmployeesFragment
            ).bindVisibility(viewModel.loadingVisible)

            LifecycleViewBinder(
                root.findViewById<LinearLayout>(R.id.chartDataView),
                this@EmployeesFragment
            ).bindVisibility(viewModel.dataVisible)

            LifecycleViewBinder(
                root.findViewById<TextView>(R.id.chartEmptyView),
                this@EmployeesFragment
            ).bindVisibility(viewModel.emptyVisible)

            // Results and legend observe the same employeeResults. The legend therefore refreshes
            // only when results are emitted, and it uses whatever sorting is current at that
            // moment.
            val resultsBinder = LifecycleViewBinder(
                root.findViewById<LinearLayout>(R.id.resultsContainer),
                this@EmployeesFragment
            )
            resultsBinder.observeLiveData(viewModel.employeeResults, ResultsConsumer(resultsBinder))

            val legendBinder = LifecycleViewBinder(
                root.findViewById<AnalyticsLegendView>(R.id.sortingLegend),
                this@EmployeesFragment
            )
            legendBinder.observeLiveData(viewModel.employeeResults, LegendUpdater(legendBinder))
        }
    }

    /**
     * Supplies a newly inflated row with no parent each time it is called. bindRows is given this
     * as its item view supplier.
     */
    private inner class ResultItemInflater : () -> View {

        override fun invoke(): View {

            return View.inflate(
                requireActivity(),
                R.layout.view_employee_result,
                null
            )
        }
    }

    /**
     * Fills one row. The position is zero-based, so the displayed rank is position + 1.
     */
    private inner class ResultItemBinder : (View, Int, EmployeeResult) -> Unit {

        override fun invoke(itemView: View, position: Int, data: EmployeeResult) {

            itemView.findViewById<AppCompatTextView>(
                R.id.nameView
            ).text = data.user.displayName

            itemView.findViewById<AvatarImageView>(
                R.id.avatarView
            ).avatar = data.user.glideImage()

            // A null sorting falls back to INCOMING_ANSWERED, the same fallback LegendUpdater
            // uses, so row text and legend agree.
            itemView.findViewById<AppCompatTextView>(
                R.id.detailsView
            ).text = formatResultFor(viewModel.sorting.value ?: EmployeesSorting.INCOMING_ANSWERED, data)

            itemView.findViewById<TextView>(
                R.id.positionView
            ).text = requireActivity().getString(R.string.analytics_employees_position, position + 1)

            // Medals go only to the first three positions. For example, position 2 gets bronze and
            // is shown as rank 3. Every later position hides the medal view.
            when (position) {

                0 -> itemView.findViewById<ImageView>(
                    R.id.employeeMedal
                ).setImageResource(
                    R.drawable.medal_gold
                )

                1 -> itemView.findViewById<ImageView>(
                    R.id.employeeMedal
                ).setImageResource(
                    R.drawable.medal_silver
                )

                2 -> itemView.findViewById<ImageView>(
                    R.id.employeeMedal
                ).setImageResource(
                    R.drawable.medal_bronze
                )

                else -> itemView.findViewById<ImageView>(
                    R.id.employeeMedal
                ).visibility = View.GONE
            }

            // A tap navigates with an IdHolder built from the user's id, using rootRouter.
            itemView.setOnClickListener { openEmployeeDetail(data, it) }

            itemView.setSelectableBackground(0)
        }

        private fun openEmployeeDetail(data: EmployeeResult, view: View) =
            navigateTo(
                IdHolder(
                    data.user.id
                ),
                rootRouter
            )
    }

    /**
     * Maps a spinner position onto IncomingDestination.values(), so the adapter's item order must
     * match the enum's declaration order. The value is written only when it differs from the
     * current one, unless secondTrying is true, which forces the write even for the same value.
     */
    private inner class IncomingDestinationListener : (Int, Boolean) -> Unit {

        override fun invoke(position: Int, secondTrying: Boolean) {

            val newValue = IncomingDestination.values()[position]

            if (secondTrying || viewModel.incomingDestination.value != newValue)
                viewModel.incomingDestination.value = newValue
        }
    }

    /**
     * Same rule for outgoing destinations: the position indexes OutgoingDestination.values(). An
     * unchanged value is skipped unless secondTrying is set.
     */
    private inner class OutgoingDestinationListener : (Int, Boolean) -> Unit {

        override fun invoke(position: Int, secondTrying: Boolean) {

            val newValue = OutgoingDestination.values()[position]

            if (secondTrying || viewModel.outgoingDestination.value != newValue)
                viewModel.outgoingDestination.value = newValue
        }
    }

    /**
     * Indexes viewModel.params.sortingOptions, the list that also backs the sorting adapter.
     * Setting sorting does not rebuild the rows or legend here, because they update only when
     * employeeResults emits.
     */
    private inner class SortingSelectionListener : (Int, Boolean) -> Unit {

        override fun invoke(position: Int, secondTrying: Boolean) {

            val newValue = viewModel.params.sortingOptions[position]

            if (secondTrying || viewModel.sorting.value != newValue)
                viewModel.sorting.value = newValue
        }
    }

    /**
     * Holds the same DateRange array given to DateRangeAdapter, so the position lookup matches
     * what the spinner shows. The value is written only when it changes, unless secondTrying is
     * true.
     */
    private inner class DateRangeSelectionListener(
        private val ranges: Array<DateRange>
    ) : (Int, Boolean) -> Unit {

        override fun invoke(position: Int, secondTrying: Boolean) {

            val newValue = ranges[position]

            if (secondTrying || viewModel.dateRange.value != newValue)
                viewModel.dateRange.value = newValue
        }
    }

    /**
     * Renders the ranking into the results container using the row supplier and binder above.
     */
    private inner class ResultsConsumer(
        private val binder: LifecycleViewBinder<LinearLayout>
    ) : (List<EmployeeResult>) -> Unit {

        override fun invoke(data: List<EmployeeResult>) {

            // Only the first 20 results are rendered. For example, 35 results produce 20 rows
            // ranked 1 to 20, and an empty list produces none. The view model's ordering is kept
            // as given.
            bindRows(
                view = binder.view,
                data = data.take(20),
                itemViewSupplier = ResultItemInflater(),
                itemViewConsumer = ResultItemBinder()
            )
        }
    }

    /**
     * Replaces the legend with a one-item list built from the newly emitted results and the
     * sorting current at that time.
     */
    private inner class LegendUpdater(
        private val binder: LifecycleViewBinder<AnalyticsLegendView>
    ) : (List<EmployeeResult>) -> Unit {

        override fun invoke(data: List<EmployeeResult>) {

            binder.view.setLegend(
                listOf(

                    buildLegendFor(
                        sorting = viewModel.sorting.value ?: EmployeesSorting.INCOMING_ANSWERED,
                        data = data
                    )
                )
            )
        }
    }
}
