/*
 * One phone's incoming-call statistics: identity, call counts, answered counts, their percentages,
 * and unique callers.
 */
package co.quateto.analytics.model

class IncomingCallsTrackingData(
    val phoneId: Long,
    val phoneName: String,
    val phoneNumber: String,
    val callsCount: Int,
    val callsPercentage: Double,
    val performedCallsCount: Int,
    val performedPercentage: Double,
    val uniqueCallsCount: Int
)
