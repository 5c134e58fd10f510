/*
 * Wraps the analytics API service in LiveData loaders for the analytics screens, with one
 * synchronous helper for filter options. Each loader hands a block to requestLiveData, whose
 * result is exposed as LoadResult; every block first waits 500 ms, then calls the injected
 * service, sending date bounds in their toString form where the service takes strings. Some
 * loaders unwrap a single field of the response.
 */
package analytics.repository

import androidx.lifecycle.LiveData
import app.config.AppFeatures
import co.quateto.analytics.api.AnalyticsApiV3Service
import co.quateto.analytics.model.AdCampaign
import co.quateto.analytics.model.CallsDuration
import co.quateto.analytics.model.DailyCalls
import co.quateto.analytics.model.EmployeeResult
import co.quateto.analytics.model.EmployeesCallsData
import co.quateto.analytics.model.IncomingCallsData
import co.quateto.analytics.model.MonthlyCalls
import co.quateto.analytics.model.filter.EmployeesSorting
import co.quateto.analytics.model.filter.IncomingDestination
import co.quateto.analytics.model.filter.OutgoingDestination
import co.quateto.analytics.model.parameters.EmployeesResultsParameters
import com.belbero.networking.LoadResult
import com.belbero.networking.requestLiveData
import kotlinx.coroutines.delay
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AnalyticsRepository : KoinComponent {

    /**
     * Koin's inject is lazy, so the service is resolved only when a loader block first uses it.
     */
    private val apiService: AnalyticsApiV3Service by inject()

    /**
     * A getter, not a stored value: each read builds a new LiveData with its own request block, so
     * callers should keep the returned instance instead of reading the property again.
     */
    val callsActivity : LiveData<LoadResult<MonthlyCalls>>
        get() = requestLiveData {
            delay(500)
            apiService.callsActivity()

        }


    /**
     * Unlike the range loaders, this passes the DateTime itself rather than its string form.
     */
    fun dailyCallsActivity(day : DateTime) : LiveData<LoadResult<DailyCalls>> =
        requestLiveData { delay(500); apiService.dailyCallsActivity(day) }

    fun employeesCalls(start : DateTime, end : DateTime): LiveData<LoadResult<EmployeesCallsData>> =
        requestLiveData { delay(500); apiService.employeesCalls(start.toString(), end.toString()).data }

    fun callsDuration(from: DateTime, to: DateTime): LiveData<LoadResult<CallsDuration>> =
        requestLiveData { delay(500); apiService.callsDuration(from.toString(), to.toString()) }

    fun incomingCalls(from: DateTime, to: DateTime): LiveData<LoadResult<IncomingCallsData>> =
        requestLiveData { delay(500); apiService.incomingCallsAnalytics(from.toString(), to.toString()).data }

    /**
     * Only the efficiency list of the response reaches the caller.
     */
    fun adCampaignSummary(from: DateTime, to: DateTime): LiveData<LoadResult<List<AdCampaign>>> =
        requestLiveData { delay(500); apiService.adCampaigns(from.toString(), to.toString()).efficiency }

    fun employeesResults(
        sorting: EmployeesSorting,
        incomingDestination: IncomingDestination?,
        outgoingDestination: OutgoingDestination?,
        dateFrom: DateTime,
        dateTo: DateTime
    ): LiveData<LoadResult<List<EmployeeResult>>> =
        requestLiveData {
            delay(500);
            // A null destination is sent as a null identifier; the last argument is always 20.
            apiService
                    .employeesResults(
                            sorting.identifier,
                            incomingDestination?.identifier,
                            outgoingDestination?.identifier,
                            dateFrom.toString(),
                            dateTo.toString(),
                            20,
                    )
        }

    /**
     * Built locally with no request: the "pachca" scheme gets its own sorting options and no
     * telephony, and any other scheme keeps telephony available.
     */
    fun getEmployeesResultsParameters(): EmployeesResultsParameters {
        val isPachca = AppFeatures.scheme == "pachca"
        return EmployeesResultsParameters(
                sortingOptions = EmployeesSorting.values(isPachca),
                telephonyAvailable = !isPachca
        )
    }

}
