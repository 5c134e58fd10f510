/*
 * Drives the employee analytics screen. Sorting, call destinations and date range are held in
 * LiveData and combined into an EmployeesFilter. switchMap turns that filter into a results
 * request, and each result state is merged with the staff list so employees without results still
 * appear. The merged state feeds the visible list and the data, empty and loading flags.
 */
package analytics.employees

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import app.config.AppSettings
import app.filter2.DateRange
import app.ui.screens.ScreenViewModel
import app.user.UserRepository

import co.quateto.analytics.model.EmployeeResult
import co.quateto.analytics.model.filter.EmployeesSorting
import co.quateto.analytics.model.filter.IncomingDestination
import co.quateto.analytics.model.filter.OutgoingDestination

import com.belbero.model.user.User
import com.belbero.networking.LoadResult

import livedata.combine
import livedata.combineNullable
import livedata.filter
import livedata.successValues

import org.koin.core.component.inject

class EmployeesResultsViewModel : ScreenViewModel() {

    private val api by inject<UserRepository>()

    private val dataSource by inject<AppSettings>()

    val params =
        repository.getEmployeesResultsParameters()
    val sorting =
        MutableLiveData(params.defaultSorting())
    /**
     * Both destinations start null when telephony is unavailable, and the filter passes these
     * nulls on to the request.
     */
    val incomingDestination =
        MutableLiveData(
            if (params.telephonyAvailable) IncomingDestination.VIRTUAL else null
        )
    val outgoingDestination =
        MutableLiveData(
            if (params.telephonyAvailable) OutgoingDestination.CLIENTS else null
        )

    val dateRange =
        MutableLiveData<DateRange>(DateRange.ThisMonthRange())

    /**
     * The title reads as the short sorting title, then the date range title, joined by a middle
     * dot.
     */
    override val title = dateRange.combine(sorting) { a, b ->
        listOf(
            appContext.getString(b.shortTitleRes),
            appContext.getString(a.titleRes)
        )
            .joinToString(" · ")
    }

    /**
     * The staff list is loaded once per ViewModel. A missing payload becomes an empty list, so
     * merging still works.
     */
    private val employees = liveData {
        emit(
            with(api.employees(20)) {
                data.orEmpty()
            }
        )
    }

    /**
     * A null sorting falls back to the first sorting option, and a null date range falls back to
     * this month.
     */
    private val filters = sorting.combineNullable(
        incomingDestination,
        outgoingDestination,
        dateRange
    ) { sorting, incomingDestination, outgoingDestination, dateRange ->
        EmployeesFilter(
            sorting ?: params.sortingOptions.first(),
            incomingDestination,
            outgoingDestination,
            dateRange ?: DateRange.ThisMonthRange()
        )
    }

    /**
     * switchMap observes only the request for the latest filter, so an earlier request that
     * answers late cannot replace newer results.
     */
    private val resultsSource = filters.switchMap { filter ->
        filter.dateRange.dateRange().run {
            repository.employeesResults(
                filter.sorting,
                filter.incomingDestination,
                filter.outgoingDestination,
                first,
                second
            )
        }
    }

    /**
     * Every state keeps its data merged with staff, including partial data on failure or during
     * loading. Blank messages become null.
     */
    private val results = resultsSource.combine(employees) { a, b ->
        when (a) {
            is LoadResult.Success -> LoadResult.Success(
                mergeEmployees(a.payload, b),
                a.code,
                a.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Failure -> LoadResult.Failure(
                a.error,
                a.data?.let { mergeEmployees(it, b) },
                a.apiErrors,
                a.code,
                a.message?.takeIf { it.isNotBlank() }
            )
            is LoadResult.Loading -> LoadResult.Loading(
                a.data?.let { mergeEmployees(it, b) },
            )
        }
    }

    /**
     * Empty merged lists are dropped here.
     */
    val employeeResults = results.successValues(false).filter { it.isNotEmpty() }

    /**
     * Emits true only while results is Loading, and it backs loadingVisible.
     */
    private val isError = results.map { it is LoadResult.Loading }

    /**
     * Sorting is read when results emits. A sorting change rebuilds filters and brings a new
     * results emission, which re-evaluates this flag.
     */
    private val hasData = results.map {
        if (it is LoadResult.Loading)
            false
        else
            hasActivity(
                this@EmployeesResultsViewModel.sorting.value ?: params.defaultSorting(),
                it.data
            )
    }

    /**
     * Outside Loading this is the complement of hasData. Both are false while loading, so neither
     * the list nor the empty state shows then.
     */
    private val hasNoData = results.map {
        if (it is LoadResult.Loading)
            false
        else
            !hasActivity(
                sorting.value ?: params.defaultSorting(),
                it.data
            )
    }

    override val dataVisible: LiveData<Boolean>
        get() = hasData

    override val emptyVisible: LiveData<Boolean>
        get() = hasNoData

    override val loadingVisible: LiveData<Boolean>
        get() = isError

    fun refresh() {
        // LiveData notifies observers on every set, even with an equal value, so sources derived
        // from dateRange receive it again.
        dateRange.value = dateRange.value
    }

    private fun hasActivity(
        sorting: EmployeesSorting,
        list: List<EmployeeResult>?
    ): Boolean {
        // A null or empty list counts as no activity.
        if (list.isNullOrEmpty()) return false
        // True if any employee has a nonzero value in the metric of the current sorting. For
        // example, INCOMING_MISSED with every incomingMissed at 0 gives false even when other
        // counts are nonzero.
        return list.any {
            when (sorting) {
                EmployeesSorting.OUTGOING -> it.outgoing != 0
                EmployeesSorting.INCOMING_ANSWERED -> it.incomingAnswered != 0
                EmployeesSorting.INCOMING_MISSED -> it.incomingMissed != 0
                EmployeesSorting.CALLS_DURATION -> it.callsDuration != 0
                EmployeesSorting.SUCCESSFUL_DEALS -> it.successfulDeals != 0
                EmployeesSorting.FAILED_DEALS -> it.failedDeals != 0
                EmployeesSorting.DONE_TASKS -> it.doneTasks != 0
                EmployeesSorting.DEAL_MESSAGES -> it.dealMessages != 0
                EmployeesSorting.CREATED_TASKS -> it.createdTasks != 0
                EmployeesSorting.CREATED_CLIENTS -> it.createdClients != 0
            }
        }
    }

    // Adds staff without results as empty entries, keeps confirmed users only, one entry per user
    private fun mergeEmployees(
        list: List<EmployeeResult>,
        staff: List<User>
    ): List<EmployeeResult> {
        // distinctBy keeps the first entry per id, so a real result wins over the empty staff
        // entry. For example, results [A, B] and staff [A, C] give [A, B, empty C] when all are
        // confirmed.
        val result = list.plus(
            staff.map { EmployeeResult(it) }
        )
            .filter { it.user.confirmed }
            .distinctBy { it.user.id }
            .toMutableList()

        // Reversal applies to the merged order, so staff-only entries move to the front when
        // isBackwards is set.
        if (sorting.value?.isBackwards == true) {
            result.reverse()
        }

        return result
    }

    /**
     * Holds one snapshot of the combined filter values that resultsSource turns into a request.
     */
    class EmployeesFilter(
        val sorting: EmployeesSorting,
        val incomingDestination: IncomingDestination?,
        val outgoingDestination: OutgoingDestination?,
        val dateRange: DateRange
    )
}
