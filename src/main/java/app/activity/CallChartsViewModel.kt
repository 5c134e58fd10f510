/*
 * Exposes a date-range selection whose every change reloads the ad campaign summary for that
 * range, and turns the single load result into the title, campaign list and the data, empty and
 * loading visibility flags the base screen model expects. All derived values hang off
 * rangeSelection, so setting or re-posting it is the one way to reload.
 */
package app.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import app.filter2.DateRange
import app.ui.screens.ScreenViewModel
import co.quateto.analytics.model.AdCampaign
import com.belbero.networking.LoadResult
import livedata.successValues

class CallChartsViewModel : ScreenViewModel() {

    /**
     * Starts on the current month; switchMap below reruns the query for each value emitted here.
     */
    val rangeSelection: MutableLiveData<DateRange> = MutableLiveData(DateRange.ThisMonthRange())

    private val titleText: LiveData<String> = rangeSelection
        .map { context.getString(it.titleRes) }

    private val callsResult: LiveData<LoadResult<List<AdCampaign>>> =
        rangeSelection.switchMap {
            val (rangeFrom, rangeTo) = it.dateRange()
            repository.adCampaignSummary(from = rangeFrom, to = rangeTo)
        }

    val campaigns: LiveData<List<AdCampaign>> = callsResult.successValues()

    private val isError: LiveData<Boolean> = callsResult.map {
        // True only while the result is Loading; this is what loadingVisible shows.
        it is LoadResult.Loading
    }

    private val isEmpty: LiveData<Boolean> = callsResult.map {
        when (it) {
            is LoadResult.Loading -> false
            else -> (it.data ?: listOf()).all { call -> call.uniqCallsCount == 0 }
        }
    }

    private val hasCalls: LiveData<Boolean> = callsResult.map {
        // Needs a Success with at least one campaign having unique calls, so it never overlaps
        // isEmpty for a Success result.
        it is LoadResult.Success && it.payload.any { call -> call.uniqCallsCount != 0 }
    }

    override val title: LiveData<String>
        get() = titleText

    override val dataVisible: LiveData<Boolean>
        get() = hasCalls

    override val emptyVisible: LiveData<Boolean>
        get() = isEmpty

    override val loadingVisible: LiveData<Boolean>
        get() = isError

    fun refresh() {
        // Re-posting the current range emits it again, which makes switchMap issue a new
        // repository request for the same dates.
        rangeSelection.postValue(rangeSelection.value)
    }
}
