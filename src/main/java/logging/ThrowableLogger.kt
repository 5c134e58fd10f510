package logging

import timber.log.Timber

/**
 * Logs a throwable that the caller has caught and will not rethrow.
 */
object ThrowableLogger {

    fun log(throwable: Throwable) {
        Timber.e(throwable)
    }
}
