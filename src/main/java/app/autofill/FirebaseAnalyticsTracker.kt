/*
 * Connects the app's analytics listener callbacks to Firebase Analytics and Crashlytics.
 * Identifying a user copies profile fields into both of them. Tracking maps a known event to a
 * Firebase event name and sends a bundle of allowed parameters. Flushing resets collected
 * analytics data. Events missing from the table are silently ignored.
 */
package app.autofill

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.analytics.AnalyticsEvent
import app.analytics.TrackedEvent
import app.analytics.TrackerListener
import app.analytics.UserProfile

class FirebaseAnalyticsTracker(context: Context) : TrackerListener {
    companion object {
        /**
         * Lookup table for onTrack, where only the parameter names listed in an entry are
         * forwarded; for example, REGISTRATION_CREATED keeps only "id" and drops every other key.
         */
        private val events = listOf(
            TrackedEvent(AnalyticsEvent.REGISTRATION_CREATED, "account_created", listOf("id")),
            TrackedEvent(AnalyticsEvent.REGISTRATION_OPENED, "registration_opened"),
            TrackedEvent(AnalyticsEvent.REGISTRATION_CODE_CONFIRMED, "registration_code_confirmed"),
        )
    }

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun onFlush() {
        analytics.resetAnalyticsData()
    }

    override fun onIdentify(data: UserProfile) {
        FirebaseCrashlytics.getInstance().also {
            it.setUserId(data.userId.toString())
            it.setCustomKey("name", data.userName)
            it.setCustomKey("email", data.userEmail)
        }
        analytics.setUserId(data.userId.toString())
        analytics.setUserProperty("user_id", data.userId.toString())
        analytics.setUserProperty("user_name", data.userDisplayName)
        analytics.setUserProperty("user_email", data.userEmail)
        analytics.setUserProperty("user_phone", data.userPhone)
        // A missing company id passes null instead of the text "null".
        analytics.setUserProperty("user_company_id", data.companyId?.toString())
        analytics.setUserProperty("user_company_name", data.companyName)
        analytics.setUserProperty("user_company_role", data.companyRoleName)
    }

    override fun onTrack(
        event: AnalyticsEvent,
        map: Map<String, Any?>?,
    ) {
        // The first matching entry is used, and an event with no entry returns before anything is
        // logged.
        val tracked = events.firstOrNull { it.event == event } ?: return
        val bundle = Bundle()
        map?.filterKeys(tracked.parameters::contains)
            ?.forEach {
                // Every value is turned into a string, so a null value becomes the text "null"
                // rather than being left out.
                bundle.putString(it.key, it.value.toString())
            }
        analytics.logEvent(tracked.identifier, bundle)
    }
}
