/*
 * Builds a media notification from the session and either posts it directly or uses it to put a
 * service into the foreground. It also keeps a flag reporting the current foreground state. Both
 * notification paths run their body inside runBlocking, so they block the calling thread until the
 * notification is built and handed off.
 */
package app.media.session

import android.app.Service
import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationManagerCompat
import app.media.MediaNotificationProvider
import kotlinx.coroutines.runBlocking

class MediaNotificationHelper {
    /**
     * This flag becomes true after either showNotification or startForeground, and false only
     * after stopForeground.
     */
    private var foreground = false

    fun isForeground() = foreground

    fun showNotification(
        context: Context,
        mediaSession: MediaSessionCompat,
        stopDisabled: Boolean,
    ) = runBlocking {
        val mediaNotificationProvider = MediaNotificationProvider(
            mediaSession,
            stopDisabled,
        )
        val notificationManager = NotificationManagerCompat.from(context)
        val notificationId = mediaNotificationProvider.getNotificationId()
        val notification = mediaNotificationProvider.buildNotification(context)
        notificationManager.notify(notificationId, notification)
        foreground = true
    }

    fun startForeground(
        service: Service,
        mediaSession: MediaSessionCompat,
    ) = runBlocking {
        val mediaNotificationProvider = MediaNotificationProvider(
            mediaSession,
            false,
        )
        val notificationId = mediaNotificationProvider.getNotificationId()
        val notification = mediaNotificationProvider.buildNotification(service)
        // The same notification id from the provider is used here and in showNotification.
        service.startForeground(notificationId, notification)
        foreground = true
    }

    fun stopForeground(service: Service) {
        // Passing true also removes the notification that startForeground attached to the service.
        service.stopForeground(true)
        foreground = false
    }
}
