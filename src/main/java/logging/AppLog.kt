package logging

import timber.log.Timber

/**
 * Logs a message about something the app can go on without.
 */
object AppLog {

    fun log(message: String) {
        Timber.w(message)
    }
}
