/*
 * Holds one incoming-calls result: per-phone detail rows plus average and total summaries.
 */
package co.quateto.analytics.model

class IncomingCallsData(
    val details: List<IncomingCallsTrackingData>,
    val average: IncomingCallsCommonData,
    val total: IncomingCallsCommonData
)
