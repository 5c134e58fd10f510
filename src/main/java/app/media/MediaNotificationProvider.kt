/*
 * Builds the media-style notification for a MediaSessionCompat, reading playback state, metadata
 * and album art from the session's controller each time it is built. The current state decides the
 * buttons, and a stop button is added at the end unless stopDisabled is set. Every button, the
 * delete intent and the action pending intent are MediaButtonReceiver pending intents that carry a
 * playback action code, so the session handles them the same way as media key events.
 * BaseNotificationBuilder asks this class for the channel id, notification id and intents through
 * its overrides.
 */
package app.media

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import app.notification.BaseNotificationBuilder
import app.player.PlayerIcons

class MediaNotificationProvider(
    private val mediaSession: MediaSessionCompat,
    private val stopDisabled: Boolean
) : BaseNotificationBuilder() {
    override fun getChannelId(): String = "media"
    override fun getNotificationId(): Int = 10_042

    /**
     * Each button has an empty title and routes its action code, for example ACTION_PAUSE, through
     * MediaButtonReceiver; setShowsUserInterface(false) marks it as not opening any UI.
     */
    private fun buildAction(context: Context, actionCode: Long, icon: Int): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(
            icon, "",
            MediaButtonReceiver.buildMediaButtonPendingIntent(context, actionCode),
        ).setShowsUserInterface(false)
            .build()
    }

    /**
     * STATE_PLAYING with stopDisabled false gives pause, rewind, fast forward, stop; STATE_STOPPED
     * with stopDisabled true gives only play; any other state with stopDisabled true gives an
     * empty list.
     */
    private fun buildActions(state: Int, context: Context): List<NotificationCompat.Action> {
        val actions = mutableListOf<NotificationCompat.Action>()

        when (state) {
            STATE_PLAYING, STATE_BUFFERING -> {
                actions += buildAction(
                    context,
                    PlaybackStateCompat.ACTION_PAUSE,
                    PlayerIcons.pause
                )
                actions += buildAction(
                    context,
                    PlaybackStateCompat.ACTION_REWIND,
                    PlayerIcons.rewind
                )
                actions += buildAction(
                    context,
                    PlaybackStateCompat.ACTION_FAST_FORWARD,
                    PlayerIcons.fastForward
                )
            }

            STATE_PAUSED -> {
                actions += buildAction(
                    context,
                    PlaybackStateCompat.ACTION_PLAY,
                    PlayerIcons.play
                )
                actions += buildAction(
                    context,
                    PlaybackStateCompat.ACTION_REWIND,
                    PlayerIcons.rewind
                )
                actions += buildAction(
                    context,
                    PlaybackStateCompat.ACTION_FAST_FORWARD,
                    PlayerIcons.fastForward
                )
            }

            STATE_STOPPED -> {
                actions += buildAction(
                    context,
                    PlaybackStateCompat.ACTION_PLAY,
                    PlayerIcons.play
                )
            }

            else -> {
                // no-op
            }
        }

        // Stop is always appended after the state-dependent buttons.
        if (!stopDisabled) {
            actions += buildAction(
                context,
                PlaybackStateCompat.ACTION_STOP,
                PlayerIcons.stop
            )
        }

        return actions
    }

    override fun createActionIntent(context: Context): Intent? {
        return null
    }

    /**
     * This pending intent sends ACTION_STOP to the session.
     */
    override fun createActionPendingIntent(context: Context): PendingIntent? {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(
            context,
            PlaybackStateCompat.ACTION_STOP
        )
    }

    override fun createContentIntent(context: Context): Intent? {
        return null
    }

    override suspend fun buildNotification(context: Context): Notification {
        // All values are read at call time, so the notification shows the session as it is at the
        // moment of building.
        val state = mediaSession.controller.playbackState.state
        val description = mediaSession.controller.metadata.description
        // getBitmap returns null when the metadata has no album art, and the notification then has
        // no large icon.
        val icon = mediaSession.controller.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)
        val actions = buildActions(state, context)

        // Dismissing the notification sends ACTION_STOP, and setOngoing with silent, alert-once
        // settings keep updates from making sound again.
        val builder = NotificationCompat.Builder(context, "AUDIO_CHANNEL")
            .setContentTitle(description.title)
            .setContentText(description.subtitle)
            .setSubText(description.description)
            .setLargeIcon(icon)
            .setSmallIcon(PlayerIcons.notification)
            .setDeleteIntent(
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .also { builder ->
                actions.forEach { action ->
                    builder.addAction(action)
                }
            }
            .setShowWhen(false)
            .setNotificationSilent()
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        // Attaching the session token links the notification to the session for the system's media
        // controls.
        val style = MediaStyle()
            .setMediaSession(mediaSession.sessionToken)

        // The compact view shows action 0, which is pause or play in every case except an unlisted
        // state with stop enabled, where it is stop; with no actions, index 0 would not exist, so
        // it is left unset.
        return builder
            .setStyle(
                if (actions.isNotEmpty()) style.setShowActionsInCompactView(0)
                else style
            ).build()
    }

    companion object
}
