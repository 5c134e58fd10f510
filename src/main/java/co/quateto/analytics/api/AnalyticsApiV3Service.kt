/*
 * Declares the Retrofit endpoints for call, campaign and employee analytics, each a suspend GET
 * whose response is parsed into a model. Date ranges go as strings in date_from and date_to.
 * MonthlyCalls, DailyCalls and CallsDuration have custom Gson deserializers in the serializer
 * package.
 */
package co.quateto.analytics.api

import co.quateto.analytics.model.AdCampaignSummary
import co.quateto.analytics.model.CallsDuration
import co.quateto.analytics.model.DailyCalls
import co.quateto.analytics.model.EmployeeResult
import co.quateto.analytics.model.EmployeesCallsResponse
import co.quateto.analytics.model.IncomingCallsResponse
import co.quateto.analytics.model.MonthlyCalls
import org.joda.time.DateTime
import retrofit2.http.GET
import retrofit2.http.Query

interface AnalyticsApiV3Service {
    @GET("analytics/call_activity")
    suspend fun callsActivity(): MonthlyCalls

    /**
     * The fixed period=day stays in the URL, and Retrofit appends the day parameter after it.
     */
    @GET("analytics/call_activity?period=day")
    suspend fun dailyCallsActivity(@Query("day") time: DateTime): DailyCalls

    @GET("analytics/ad_campaigns")
    suspend fun adCampaigns(
        @Query("date_from") dateFrom: String,
        @Query("date_to") dateTo: String,
    ): AdCampaignSummary

    /**
     * Retrofit leaves out any query parameter whose value is null, so a null incomingType or
     * outgoingType drops that filter from the request.
     */
    @GET("analytics/employees")
    suspend fun employeesResults(
        @Query("sorting") sortKey: String,
        @Query("incoming_type") incomingType: String?,
        @Query("outgoing_type") outgoingType: String?,
        @Query("date_from") dateFrom: String,
        @Query("date_to") dateTo: String,
        @Query("per") per: Int,
    ): List<EmployeeResult>

    @GET("analytics/employee_calls")
    suspend fun employeesCalls(
        @Query("date_from") dateFrom: String,
        @Query("date_to") dateTo: String,
    ): EmployeesCallsResponse

    @GET("analytics/incoming_calls")
    suspend fun incomingCallsAnalytics(
        @Query("date_from") dateFrom: String,
        @Query("date_to") dateTo: String,
    ): IncomingCallsResponse

    /**
     * Both dates may be null, in which case the request carries no range parameters at all.
     */
    @GET("analytics/call_duration")
    suspend fun callsDuration(
        @Query("date_from") dateFrom: String?,
        @Query("date_to") dateTo: String?,
    ): CallsDuration
}
