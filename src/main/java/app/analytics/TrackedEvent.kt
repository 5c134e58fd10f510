/*
 * Pairs an analytics event with an identifier and a list of strings, empty by default.
 */
package app.analytics

class TrackedEvent(
    val event: AnalyticsEvent,
    val identifier: String,
    val parameters: List<String> = emptyList()
)
