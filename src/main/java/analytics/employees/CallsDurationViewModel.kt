/*
 * Drives a call-duration screen for a chosen period. Each value set on period makes the switchMap
 * request data for that date range. The load result then feeds the title, the success payload and
 * three flags that switch between the loading, empty and data views. Calling refresh re-emits the
 * same period, which loads that range again.
 */
package analytics.employees

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.filter2.DateRange
import app.ui.screens.ScreenViewModel
import co.quateto.analytics.model.CallsDuration
import com.belbero.networking.LoadResult
import livedata.map
import livedata.successValues

class CallsDurationViewModel : ScreenViewModel() {

    val period = MutableLiveData<DateRange>(DateRange.TodayRange())

    override val title: LiveData<String> = period.map {
        val periodTitle = it?.let {
            appContext.getString(it.titleRes)
        }
        periodTitle.orEmpty()
    }

    private val callsState: LiveData<LoadResult<CallsDuration>> = period.switchMap {
        val callsPeriod = it.dateRange()
        repository.callsDuration(
                from = callsPeriod.first,
                to = callsPeriod.second
        )
    }

    val callsDuration = callsState.successValues()

    private val isLoading = callsState.map { it is LoadResult.Loading }

    private val isEmpty = callsState.map {
        // Any finished state counts as empty when its data is missing or totalCalls is 0, so a
        // result with no data shows the empty view and not the data view.
        it !is LoadResult.Loading && (it.data?.totalCalls ?: 0) == 0
    }

    private val hasCalls = callsState.map {
        it is LoadResult.Success && it.payload.totalCalls != 0
    }

    override val dataVisible: LiveData<Boolean> get() = hasCalls

    override val emptyVisible: LiveData<Boolean> get() = isEmpty

    override val loadingVisible: LiveData<Boolean> get() = isLoading

    fun refresh() {
        period.postValue(period.value)
    }
}
