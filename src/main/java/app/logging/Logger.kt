package app.logging

import timber.log.Timber

/**
 * Short-hand log calls over Timber, which prints them in debug builds.
 */
object Logger {
    /** Log a caught error with a message. */
    fun e(throwable: Throwable, message: String) {
        Timber.e(throwable, message)
    }

    /** Log a caught error at debug level. */
    fun d(throwable: Throwable) {
        Timber.d(throwable)
    }

    /** Log an error message. */
    fun error(message: String) {
        Timber.e(message)
    }
}
