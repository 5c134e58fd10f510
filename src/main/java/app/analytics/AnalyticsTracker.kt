package app.analytics

/**
 * Tracks analytics by forwarding every call to the registered [TrackerListener]s.
 */
@Suppress("MemberVisibilityCanBePrivate")
object AnalyticsTracker {
    private val listeners: MutableList<TrackerListener> = ArrayList()

    /**
     * Returns the tracker so calls can be chained. Adding the same listener twice means it gets
     * every call twice.
     */
    fun addListener(tracker: TrackerListener): AnalyticsTracker {
        listeners.add(tracker)
        return this
    }

    fun identify(data: UserProfile) {
        listeners.forEach { it.onIdentify(data) }
    }

    fun flush() {
        listeners.forEach { it.onFlush() }
    }

    fun track(event: AnalyticsEvent, params: Map<String, Any?>? = null) {
        // Entries with null values are dropped before reaching the trackers
        val map = params?.filterValues { it != null }
            ?.mapValues { it.value as Any }
            ?.toMap()
        // Example: {"a" to 1, "b" to null} reaches listeners as {"a" to 1}. Null params stay null.
        listeners.forEach { it.onTrack(event, map) }
    }
}
