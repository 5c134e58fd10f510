/*
 * Creates Android notification channels and checks that a notification's channel exists. Channels
 * exist only from API 26, so below that level every method either returns early or reports
 * success. initNotificationChannels builds a fixed set of channels through createChannel, dropping
 * some of them in the lite build, and then adds the channels that NotificationChannelRegistry
 * lists. Each channel gets default importance, lights, vibration, a badge and a sound from the
 * app's raw resources.
 */
package app.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import app.bridge.handleAllMatching
import app.config.AppFeatures
import app.notification.NotificationChannelRegistry
import app.logging.reportException
import app.res.ColorIds
import app.res.StringIds
import org.koin.core.component.KoinComponent
import app.ui.isApi26

class ChannelHelper(context: Context) : KoinComponent {
    private val appContext: Context = context
    /**
     * This is null when the service is unavailable. Because every use below goes through a safe
     * call, createChannel then does nothing and isChannelRegistered returns false.
     */
    private val notificationManager: NotificationManager? =
        ContextCompat.getSystemService(appContext, NotificationManager::class.java)

    /**
     * Below API 26 this returns true without touching the manager. On API 26 and above, the .also
     * binds only to the parenthesized lookup. A missing channel, or a null manager, therefore
     * yields false and is reported as an IllegalStateException without throwing, and the caller
     * still gets false.
     */
    fun isChannelRegistered(notification: Notification): Boolean =
        !isApi26() || (notificationManager?.getNotificationChannel(notification.channelId) != null)
            .also { registered ->
                if (!registered) reportException(
                    IllegalStateException("Notification channel ${notification.channelId} is not registered")
                )
            }

    /**
     * If the system already has a channel with this ID, Android keeps that channel's existing
     * sound, lights and vibration. Changes to those settings therefore reach only channel IDs that
     * have not been created yet.
     */
    fun createChannel(channelId: String, channelName: String, description: String) {
        if (!isApi26())
            return
        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            this.description = description
            lightColor = ContextCompat.getColor(appContext, ColorIds.NOTIFICATION_LIGHT)
            // The usage is instant communication with sonification content. The legacy stream type
            // plays the sound at notification volume on systems that still use streams.
            setSound(
                buildSoundUri(),
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build()
            )
            enableLights(true)
            enableVibration(true)
            setShowBadge(true)
        }

        notificationManager?.createNotificationChannel(channel)
    }

    /**
     * Инициализация каналов уведомлений.
     *
     * Создаёт каналы через [createChannel], затем каналы из [NotificationChannelRegistry].
     */
    suspend fun initNotificationChannels() {
        if (!isApi26())
            return
        createChannel(
            "CHAT_CHANNEL_2",
            appContext.getString(StringIds.CHAT_CHANNEL_TITLE),
            appContext.getString(StringIds.CHAT_CHANNEL_DESCRIPTION)
        )
        createChannel(
            "INFO_CHANNEL_2",
            appContext.getString(StringIds.INFO_CHANNEL_TITLE),
            appContext.getString(StringIds.INFO_CHANNEL_DESCRIPTION)
        )
        // Each isLite check is evaluated on its own. A lite build therefore creates four of the
        // eight fixed channels: chat, info, task and inbox.
        if (!AppFeatures.isLite()) {
            createChannel(
                "CALLS_CHANNEL_2",
                appContext.getString(StringIds.CALLS_CHANNEL_TITLE),
                appContext.getString(StringIds.CALLS_CHANNEL_DESCRIPTION)
            )
        }
        createChannel(
            "TASK_CHANNEL",
            appContext.getString(StringIds.TASK_CHANNEL_TITLE),
            appContext.getString(StringIds.TASK_CHANNEL_DESCRIPTION)
        )
        if (!AppFeatures.isLite()) {
            createChannel(
                "EMAIL_CHANNEL",
                appContext.getString(StringIds.EMAIL_CHANNEL_TITLE),
                appContext.getString(StringIds.EMAIL_CHANNEL_DESCRIPTION)
            )
        }
        if (!AppFeatures.isLite()) {
            createChannel(
                "PAYMENT_CHANNEL",
                appContext.getString(StringIds.PAYMENT_CHANNEL_TITLE),
                appContext.getString(StringIds.PAYMENT_CHANNEL_DESCRIPTION)
            )
        }
        if (!AppFeatures.isLite()) {
            createChannel(
                "ABANDONED_DEAL_CHANNEL",
                appContext.getString(StringIds.ABANDONED_DEAL_CHANNEL_TITLE),
                appContext.getString(StringIds.ABANDONED_DEAL_CHANNEL_DESCRIPTION)
            )
        }
        createChannel(
            "INBOX_CHANNEL",
            appContext.getString(StringIds.INBOX_REQUESTS_CHANNEL_TITLE),
            appContext.getString(StringIds.INBOX_REQUESTS_CHANNEL_DESCRIPTION)
        )

        // Registry channels are created after the fixed ones. The registry receives the Koin
        // instance through handleAllMatching before its channels are walked.
        NotificationChannelRegistry().let { registry ->
            registry.handleAllMatching(getKoin())
            registry.forEachChannel { id, name, description ->
                createChannel(id, name, description)
            }
        }
    }

    private fun buildSoundUri(): Uri {
        // Points at the raw resource named stapler, by type and name, inside this app's own
        // package.
        return "android.resource://${appContext.packageName}/raw/stapler".toUri()
    }

}
