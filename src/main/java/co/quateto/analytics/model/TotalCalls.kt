/*
 * Aggregate call counts and averages; every field defaults to zero when absent.
 */
package co.quateto.analytics.model

data class TotalCalls(
    val missedCallsOnAverage: Double = 0.0,
    val callsCount: Int = 0,
    val performedCallsOnAverage: Double = 0.0,
    val performedCallsCount: Int = 0,
    val missedCallsCount: Int = 0
)
