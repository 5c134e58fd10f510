package app.di7

import co.quateto.gap.R

/**
 * Texts of the call rows in a chat feed.
 */
object Strings {
    val callActive = R.string.call_active
    val callMissedWaitTime = R.string.call_missed_wait_time
}
