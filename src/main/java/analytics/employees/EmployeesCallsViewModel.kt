/*
 * Holds state for the employees calls screen. Setting period makes the switchMap request employee
 * call data for that range. The fragment observes employeesCalls for the chart and legend, and
 * uses the three flags for the loading, empty and data views. refresh re-emits the current period
 * so the same range loads again.
 */
package analytics.employees

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.filter2.DateRange
import app.ui.screens.ScreenViewModel
import co.quateto.analytics.model.EmployeesCallsData
import com.belbero.networking.LoadResult
import livedata.map
import livedata.successValues

class EmployeesCallsViewModel : ScreenViewModel() {

    val period = MutableLiveData<DateRange>().apply {
        value = DateRange.TodayRange()
    }

    override val title: LiveData<String> = period.map {
        val periodTitle = it?.let {
            appContext.getString(it.titleRes)
        }
        periodTitle.orEmpty()
    }

    private val employeesState: LiveData<LoadResult<EmployeesCallsData>> = period.switchMap {
        val callsPeriod = it.dateRange()
        // dateRange() gives a start/end pair, and each end is converted with toDateTime() before
        // the request.
        repository.employeesCalls(
                start = callsPeriod.first.toDateTime(),
                end = callsPeriod.second.toDateTime()
        )
    }

    val employeesCalls = employeesState.successValues()

    private val isLoading = employeesState.map { it is LoadResult.Loading }

    private val isEmpty = employeesState.map {
        // For any state except Loading, a missing payload or a total callsCount of 0 shows the
        // empty view.
        it !is LoadResult.Loading && (it.data?.total?.callsCount ?: 0) == 0
    }

    private val hasCalls = employeesState.map {
        it is LoadResult.Success && it.payload.total.callsCount != 0
    }

    override val dataVisible: LiveData<Boolean> get() = hasCalls

    override val emptyVisible: LiveData<Boolean> get() = isEmpty

    override val loadingVisible: LiveData<Boolean> get() = isLoading

    fun refresh() {
        period.postValue(period.value)
    }
}
