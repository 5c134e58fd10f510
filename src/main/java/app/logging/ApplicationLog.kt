package app.logging

import timber.log.Timber

/**
 * The app's log: messages and caught errors go to Timber, which prints them in debug builds.
 */
object ApplicationLog {
    /** Log an informational message. */
    fun info(message: String) {
        Timber.i(message)
    }

    /** Log a caught error with its stack trace. */
    fun error(throwable: Throwable) {
        Timber.e(throwable)
    }
}
