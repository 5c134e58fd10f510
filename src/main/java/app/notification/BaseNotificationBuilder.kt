/*
 * Base for notification builders: subclasses give the channel id, notification id, the
 * notification itself and a content intent, and call configureBuilder to apply the shared icon,
 * color, sound and intents. configureBuilder wraps createContentIntent in an activity
 * PendingIntent for taps and createActionIntent in a broadcast PendingIntent for dismissal. Both
 * use the notification id as request code, so each id keeps its own pending intents and
 * FLAG_UPDATE_CURRENT replaces their extras on rebuild.
 */
package app.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri

abstract class BaseNotificationBuilder {
    abstract fun getChannelId(): String

    abstract fun getNotificationId(): Int

    abstract suspend fun buildNotification(context: Context): Notification

    private fun getSoundUri(context: Context): Uri {
        // Builds a URI to the raw resource named stapler inside this app's own package.
        return "android.resource://${context.packageName}/raw/stapler".toUri()
    }

    protected fun NotificationCompat.Builder.configureBuilder(context: Context): NotificationCompat.Builder {
        this.setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(context, R.color.notification_accent))
            .setColorized(true)
            .setDefaults(6)
            .setSound(getSoundUri(context))
            .setContentIntent(createContentPendingIntent(context))
            .setDeleteIntent(createActionPendingIntent(context))
        // Returns the same builder, so callers can keep chaining.
        return this
    }

    protected abstract fun createContentIntent(context: Context): Intent?

    protected open fun createActionIntent(context: Context): Intent? {
        // With this default no action intent exists, so createActionPendingIntent yields null and
        // the builder gets a null delete intent.
        return null
    }

    protected open fun createContentPendingIntent(context: Context): PendingIntent? {
        val intent = createContentIntent(context)
        // A null content intent gives no PendingIntent, leaving the notification without a tap
        // action.
        return intent?.let {
            PendingIntent.getActivity(
                context,
                getNotificationId(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or getImmutableFlag()
            )
        }
    }

    protected open fun createActionPendingIntent(context: Context): PendingIntent? {
        val intent = createActionIntent(context)
        return intent?.let {
            PendingIntent.getBroadcast(
                context,
                getNotificationId(),
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or getImmutableFlag()
            )
        }
    }

    companion object
}
