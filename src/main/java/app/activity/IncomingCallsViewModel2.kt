/*
 * Turns the selected date range into a request for incoming-call analytics and derives the screen
 * state from the response. periodSelection drives everything: it sets the title, and through
 * switchMap it starts a repository load whose results feed the loading, empty and data flags and
 * the summary. The summary sorts entries by call count, keeps the top eight and folds the rest
 * into one combined entry. refresh re-posts the current range so that a new load starts.
 */
package app.activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import app.R
import co.quateto.analytics.model.IncomingCallsData
import co.quateto.analytics.model.IncomingCallsTrackingData
import com.belbero.networking.LoadResult
import kotlin.math.roundToInt
import livedata.map
import livedata.mapNotNull
import livedata.successValues
import app.filter2.DateRange
import app.ui.screens.ScreenViewModel

class IncomingCallsViewModel2 : ScreenViewModel() {

    class CallsSummary(
        val calls: List<IncomingCallsTrackingData>,
        val totalCount: Int
    )

    private object IsLoadingPredicate : (LoadResult<IncomingCallsData>) -> Boolean {
        override fun invoke(result: LoadResult<IncomingCallsData>) = result is LoadResult.Loading
    }

    private object EmptyDetailsPredicate : (LoadResult<IncomingCallsData>) -> Boolean {
        /**
         * Any non-loading result whose data or details are null or empty counts as empty, so a
         * failure without data shows the empty state.
         */
        override fun invoke(result: LoadResult<IncomingCallsData>) =
            result !is LoadResult.Loading && result.data?.details.isNullOrEmpty()
    }

    /**
     * Only a Success with details counts, so data shows only after a successful load.
     */
    private object HasDetailsPredicate : (LoadResult<IncomingCallsData>) -> Boolean {
        override fun invoke(result: LoadResult<IncomingCallsData>) =
            result is LoadResult.Success && result.payload.details.isNotEmpty()
    }

    /**
     * Arguments are swapped, which sorts by callsCount in descending order.
     */
    private class CallsCountComparator : Comparator<IncomingCallsTrackingData> {
        override fun compare(a: IncomingCallsTrackingData, b: IncomingCallsTrackingData) =
            b.callsCount compareTo a.callsCount
    }

    companion object

    val periodSelection = MutableLiveData<DateRange>().apply {
        value = DateRange.TodayRange()
    }

    private val titleLiveData = periodSelection.map {
        it?.let { range -> context.getString(range.titleRes) }.orEmpty()
    }

    override val title: LiveData<String>
        get() = titleLiveData

    /**
     * switchMap drops the previous range's source, so only the latest range's results reach the
     * flags and the summary.
     */
    private val callsResponse = periodSelection.switchMap {
        val dateRange = it.dateRange()
        val date = dateRange.first
        val date1 = dateRange.second
        repository.incomingCalls(date, date1)
    }

    private val isLoading = callsResponse.map(IsLoadingPredicate)
    private val isEmpty = callsResponse.map(EmptyDetailsPredicate)
    private val hasDetails = callsResponse.map(HasDetailsPredicate)

    val summary: LiveData<CallsSummary> = callsResponse
        .successValues()
        .mapNotNull {
            val allCalls = it.details
                .asSequence()
                .sortedWith(CallsCountComparator())
            // Everything past the top 8 is folded into a single "other" entry
            val others = allCalls
                .drop(8)
                .takeIf { it.count() > 0 }
                ?.reduce { acc, stats ->
                    IncomingCallsTrackingData(
                        -1,
                        context.getString(R.string.analytics_tracking_other),
                        "",
                        acc.callsCount + stats.callsCount,
                        0.0,
                        acc.performedCallsCount + stats.performedCallsCount,
                        0.0,
                        acc.uniqueCallsCount + stats.uniqueCallsCount
                    )
                }
            val calls = allCalls
                .take(8)
                .plus(sequenceOf(others).filterNotNull())
                .toList()

            CallsSummary(
                calls,
                it.total.callsCount.roundToInt()
            )
        }

    override val dataVisible: LiveData<Boolean>
        get() = hasDetails

    override val emptyVisible: LiveData<Boolean>
        get() = isEmpty

    override val loadingVisible: LiveData<Boolean>
        get() = isLoading

    fun refresh() {
        // Posting the unchanged range still notifies observers, which makes switchMap ask the
        // repository again.
        var dateRange = periodSelection.value
        periodSelection.postValue(dateRange)
    }
}
