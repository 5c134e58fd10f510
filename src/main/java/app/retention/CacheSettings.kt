/*
 * Cache options: an enabled flag defaulting to true and a retention period defaulting to one week.
 */
package app.retention

import android.content.Context

class CacheSettings(
    context: Context,
    private val enabled: Boolean = true,
    retentionPeriod: RetentionPeriod = RetentionPeriod.ONE_WEEK,
) {
}
