package app.session

import app.analytics.AnalyticsTracker
import app.analytics.UserProfile

/**
 * Tells the session's listeners (the analytics trackers) that the signed-in user changed.
 */
object SessionUpdates {

    fun publish(info: UserProfile) = AnalyticsTracker.identify(info)
}
