package session

import android.content.Context
import android.os.SystemClock
import app.analytics.AnalyticsEvent
import app.analytics.TrackerListener
import app.analytics.UserProfile
import timber.log.Timber

/**
 * Writes the app's analytics events to the log, each with the signed-in user and the time since
 * the session started (SESSION_START). Flushing forgets the user, as a sign-out does.
 */
class SessionTracker(context: Context) : TrackerListener {
    private val appName = context.packageName

    private var userId: Long? = null

    private var sessionStart: Long = SystemClock.elapsedRealtime()

    override fun onIdentify(data: UserProfile) {
        userId = data.userId
    }

    override fun onFlush() {
        userId = null
    }

    override fun onTrack(event: AnalyticsEvent, params: Map<String, Any?>?) {
        if (event == AnalyticsEvent.SESSION_START) {
            sessionStart = SystemClock.elapsedRealtime()
        }
        val sessionMillis = SystemClock.elapsedRealtime() - sessionStart
        Timber.tag(appName).i("%s user=%s session=%dms %s", event, userId, sessionMillis, params.orEmpty())
    }
}
