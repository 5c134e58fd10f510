/*
 * Holds call counts and percentages, with every value, counts included, stored as Double.
 */
package co.quateto.analytics.model

class IncomingCallsCommonData(
    val callsCount: Double,
    val callsPercentage: Double,
    val performedCallsCount: Double,
    val performedPercentage: Double,
    val uniqueCallsCount: Double
)
