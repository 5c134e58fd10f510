/*
 * Wraps incoming-calls data under a single data property, as a response envelope.
 */
package co.quateto.analytics.model

class IncomingCallsResponse(val data: IncomingCallsData)
