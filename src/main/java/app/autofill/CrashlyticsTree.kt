package app.autofill

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Forwards log calls to Crashlytics, with each message as a log line and any throwable as a
 * recorded exception.
 */
class CrashlyticsTree : xr.a_2.b_2() {
    companion object {
        fun install() {
            xr.a_2.g(CrashlyticsTree())
        }
    }

    /**
     * Deferred, so the Crashlytics instance is fetched on the first forwarded log call rather than
     * at construction.
     */
    private val crashlyticsLazy = lazy {
        FirebaseCrashlytics.getInstance()
    }

    private val crashlytics: FirebaseCrashlytics by crashlyticsLazy

    override fun l(
        priority: Int,
        tag: String?,
        message: String,
        throwable: Throwable?,
    ) {
        // Assert and debug messages are not sent to Crashlytics
        if (priority == Log.ASSERT || priority == Log.DEBUG) return
        crashlytics.log(message)
        if (throwable != null) crashlytics.recordException(throwable)
    }
}
