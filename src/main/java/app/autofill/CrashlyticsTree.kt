/*
 * Forwards Timber log calls above debug priority to Crashlytics as log messages, and records any
 * attached throwable as a non-fatal exception. Calling install plants a new instance into Timber.
 */
package app.autofill

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {
    companion object {
        fun install() {
            Timber.plant(CrashlyticsTree())
        }
    }

    /**
     * The Crashlytics instance is looked up on the first forwarded log rather than when the tree
     * is constructed.
     */
    private val crashlyticsLazy = lazy {
        FirebaseCrashlytics.getInstance()
    }

    private val crashlytics: FirebaseCrashlytics by crashlyticsLazy

    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        throwable: Throwable?,
    ) {
        // Verbose and debug messages are not sent to Crashlytics
        if (priority == Log.VERBOSE || priority == Log.DEBUG) return
        // The tag is dropped, so only the message text reaches Crashlytics.
        crashlytics.log(message)
        if (throwable != null) crashlytics.recordException(throwable)
    }
}
