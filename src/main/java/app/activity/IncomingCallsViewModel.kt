/*
 * Loads one day's call activity and reduces it to 24 hourly counts, either for performed or for
 * missed calls, alongside the hourly counts for all calls. Changing selectedDate starts a new load
 * through switchMap. Changing selectedState only recombines the latest successful result. The
 * title and the loading, empty and data flags reach the screen through the overridden properties.
 */
package app.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap

import co.quateto.analytics.model.filter.IncomingCallState

import com.belbero.networking.LoadResult

import livedata.combine
import livedata.successValues

import org.joda.time.DateTime

import app.ui.screens.ScreenViewModel

class IncomingCallsViewModel : ScreenViewModel() {

    val selectedDate = MutableLiveData(DateTime.now())
    val selectedState = MutableLiveData(IncomingCallState.PERFORMED)

    private val titleText: LiveData<String> = selectedDate.combine(selectedState) { time, state ->
        listOf(
            time.toString("dd MMM yyyy"),
            appContext.getString(state.titleRes)
        ).joinToString(" · ")
    }

    /**
     * switchMap drops the previous date's source, so only the latest date's result reaches the
     * summary and the flags.
     */
    private val dailyCalls = selectedDate.switchMap { repository.dailyCallsActivity(it) }

    /**
     * Recomputed when either the successful activity or the state changes, so switching between
     * performed and missed needs no new load.
     */
    val summary = dailyCalls.successValues().combine(selectedState) { activity, state ->
        val selected = when (state) {
            IncomingCallState.PERFORMED -> activity.performed
            IncomingCallState.MISSED -> activity.missed
        }
        Summary(toHourlyList(selected), toHourlyList(activity.all), state == IncomingCallState.MISSED)
    }

    private val isLoading = dailyCalls.map { it is LoadResult.Loading }
    /**
     * Empty covers any finished result without entries, failures included, while hasData needs a
     * Success with at least one entry.
     */
    private val isEmpty = dailyCalls.map { it !is LoadResult.Loading && it.data?.all.isNullOrEmpty() }
    private val hasData = dailyCalls.map { it is LoadResult.Success && it.payload.all.isNotEmpty() }

    override val title: LiveData<String> get() = titleText
    override val dataVisible: LiveData<Boolean> get() = hasData
    override val emptyVisible: LiveData<Boolean> get() = isEmpty
    override val loadingVisible: LiveData<Boolean> get() = isLoading


    // Re-emits the current date so the calls are loaded again.
    fun refresh() {
        selectedDate.postValue(selectedDate.value)
    }

    // One count per hour of the day, zero where the map has no entry.
    fun toHourlyList(map: Map<Int, Int>): List<Int> {
        // For {9: 3, 14: 1} the list holds 3 at index 9, 1 at index 14 and zeros elsewhere; keys
        // outside 0..23 are ignored.
        return (0 until 24).map { map[it] ?: 0 }
    }


    class Summary(
        val selected: List<Int>,
        val combined: List<Int>,
        val isMissed: Boolean
    )
}
