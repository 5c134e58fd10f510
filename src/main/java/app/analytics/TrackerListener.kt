package app.analytics

interface TrackerListener {
    // Trackers that don't need the user's data may ignore it
    fun onIdentify(data: UserProfile) {}
    /**
     * These two have no default, so every tracker must implement them.
     */
    fun onFlush()
    fun onTrack(event: AnalyticsEvent, params: Map<String, Any?>?)
}
