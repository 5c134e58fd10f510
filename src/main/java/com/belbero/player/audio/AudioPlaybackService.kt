/*
 * Plays one audio URI at a time through an ExoPlayer instance and exposes that playback to other
 * components through a MediaSessionCompat whose token is handed out by the binder. Transport
 * commands arrive either through the session callback or as direct calls to the public methods,
 * and all of them act on the player. The player listener then pushes each resulting state change
 * back into the session through PlaybackStateUpdater and refreshes the notification, passing along
 * the shared bound flag. The player, session and binder are built lazily; onCreate forces the
 * first two, and the first bind moves the service into the started, foreground state until
 * stopPlayback calls stopSelf.
 */
package com.belbero.player.audio

import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.widget.Toast
import androidx.media.session.MediaButtonReceiver
import app.media.MediaBinder
import app.media.session.MediaNotificationHelper
import app.media.session.MetadataUpdater
import app.media.session.PlaybackStateUpdater
import app.notification.getMutableFlag
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.extractor.Extractor
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor
import com.google.android.exoplayer2.extractor.ogg.OggExtractor
import com.google.android.exoplayer2.extractor.wav.WavExtractor
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.video.VideoRendererEventListener
import timber.log.Timber
import java.io.IOException

class AudioPlaybackService : Service() {

    companion object {
        @JvmStatic
        private fun createExtractors(): Array<Extractor> {
            // Only these four container formats can be parsed; a URI in any other format fails to
            // load and is reported through onPlayerError and EventLogger.
            return arrayOf(
                Mp3Extractor(),
                Mp4Extractor(),
                OggExtractor(),
                WavExtractor()
            )
        }

        // Only an audio renderer is created; the other outputs are not used
        @JvmStatic
        private fun createAudioRenderers(
            service: AudioPlaybackService,
            handler: Handler,
            videoListener: VideoRendererEventListener,
            audioListener: AudioRendererEventListener,
            textOutput: TextOutput,
            metadataOutput: MetadataOutput
        ): Array<Renderer> {
            return arrayOf(
                MediaCodecAudioRenderer(
                    service.applicationContext,
                    MediaCodecSelector.DEFAULT,
                    handler,
                    audioListener
                )
            )
        }
    }

    /**
     * True while a client is bound. onBind and onRebind set it, and onUnbind clears it unless
     * playback has ended. Every showNotification call receives it.
     */
    private var bound: Boolean = false

    private val notifications = MediaNotificationHelper()

    private val sessionConnector = PlaybackStateUpdater()

    private val metadataHelper = MetadataUpdater()

    /**
     * The lazy bodies run only after construction, which matters because createPlayer reads
     * renderersFactory, extractorsFactory and playerListener, and those are declared further down.
     * If this were evaluated eagerly in a property initializer, those fields would still be null.
     */
    private val playerLazy = lazy { createPlayer() }

    private val mediaSessionLazy = lazy { buildMediaSession() }

    /**
     * Building the binder reads the session token, so the first getBinder call also builds the
     * session if nothing else has done so yet.
     */
    private val binderLazy = lazy {
        MediaBinder(getMediaSessionLazy().sessionToken)
    }

    private fun getPlayerLazy() = playerLazy.value

    private fun getMediaSessionLazy() = mediaSessionLazy.value

    private fun getBinder() = binderLazy.value

    /**
     * WAKE_MODE_LOCAL holds a CPU wake lock while playing. Passing true with the audio attributes
     * lets the player request and react to audio focus itself, and the noisy setting pauses
     * playback when audio output is about to become noisy.
     */
    private fun createPlayer(): SimpleExoPlayer {
        return SimpleExoPlayer
            .Builder(applicationContext, renderersFactory, extractorsFactory)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .setAudioAttributes(
                AudioAttributes
                    .Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                // Without this listener, session state, metadata and notification would never
                // follow the player.
                addListener(playerListener)
                addAnalyticsListener(EventLogger())
            }
    }

    /**
     * Publishes the current state and empty metadata before going foreground, so the first
     * notification has a session to draw from. startService makes the service started as well as
     * bound, so it outlives its last unbind until stopPlayback calls stopSelf.
     */
    private fun activateSession() {
        sessionConnector.updatePlaybackState(mediaSessionLazy.value, playerLazy.value)
        metadataHelper.updateMetadata(null, applicationContext, getMediaSessionLazy())
        startService(Intent(applicationContext, AudioPlaybackService::class.java))
        notifications.startForeground(this, getMediaSessionLazy())
    }

    private fun buildMediaSession(): MediaSessionCompat {
        val receiverName = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        val mediaButtonIntent = Intent(this, MediaButtonReceiver::class.java)
        mediaButtonIntent.action = Intent.ACTION_MEDIA_BUTTON
        // Media button presses are delivered to MediaButtonReceiver as ACTION_MEDIA_BUTTON
        // broadcasts, and the receiver forwards them to onStartCommand.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            mediaButtonIntent,
            getMutableFlag()
        )
        val session = MediaSessionCompat(
            applicationContext,
            "Audio Playback Service",
            receiverName,
            pendingIntent
        )
        session.setCallback(sessionCallback)
        // These flags declare that the session handles media buttons and transport controls, which
        // are routed to sessionCallback.
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        return session
    }

    /**
     * Jumps 5000 ms ahead. When the duration is C.TIME_UNSET, no cap is applied.
     */
    fun fastForward() {
        // Capped at the duration when it is known: with position 12000 and duration 15000 the seek goes to 15000, not 17000.
        val duration = getPlayerLazy().duration
        val seekPosition = (getPlayerLazy().currentPosition + 5000).let { if (duration == C.TIME_UNSET) it else it.coerceAtMost(duration) }
        getPlayerLazy().seekTo(seekPosition)
    }

    /**
     * The session is activated only when no client is already bound. Each call returns the same
     * lazily built binder.
     */
    override fun onBind(intent: Intent?): IBinder? {
        if (!bound) {
            activateSession()
        }

        bound = true
        return getBinder()
    }

    override fun onCreate() {
        super.onCreate()
        // Forces player creation here so the listener is attached before any command or bind
        // arrives.
        getPlayerLazy()     // Invoke player creation
        getMediaSessionLazy().isActive = true
    }

    override fun onDestroy() {
        // The player is released before the session is deactivated and released.
        getPlayerLazy().release()
        getMediaSessionLazy().isActive = false
        getMediaSessionLazy().release()
        super.onDestroy()
    }

    /**
     * Reached only because onUnbind returned true. The notification is redrawn with bound true,
     * but only while in the foreground.
     */
    override fun onRebind(intent: Intent?) {
        bound = true

        if (notifications.isForeground()) {
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // handleIntent passes any media button KeyEvent in the intent to the session, which
        // dispatches it to sessionCallback. The startService call in activateSession carries no
        // such event, so it yields null here.
        val event = MediaButtonReceiver.handleIntent(getMediaSessionLazy(), intent)
        // A stop key additionally triggers stopPlayback directly.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            stopPlayback()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        val state = getPlayerLazy().playbackState
        // Returning false after stopping means a later bind gets onBind again, which re-runs
        // activateSession. Returning true makes the next bind go through onRebind instead.
        if (state == Player.STATE_ENDED) { // Stop session on playback completed
            stopPlayback()
            return false
        } else {
            bound = false
            if (notifications.isForeground()) {
                notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
            }

            return true
        }
    }

    fun pause() {
        getPlayerLazy().setPlayWhenReady(false)
    }

    fun play() {
        val state = getPlayerLazy().playbackState
        if (state == Player.STATE_ENDED) { // Playback ended, start again
            getPlayerLazy().seekToDefaultPosition()
        }
        getPlayerLazy().setPlayWhenReady(true)
    }

    /**
     * The previous item's state, the new extras and the notification are published before the item
     * is swapped. The extras are stored as the item tag so onTimelineChanged can read them back
     * and add the duration.
     */
    fun playFromUri(uri: Uri, extras: Bundle?) {
        sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
        metadataHelper.updateMetadata(extras, applicationContext, getMediaSessionLazy())

        notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)

        val mediaItem = MediaItem
            .Builder()
            .setUri(uri)
            .setTag(extras)
            .build()
        // Stopping and clearing first keeps the old item from continuing. playWhenReady is set
        // before prepare so playback starts as soon as enough data is buffered.
        getPlayerLazy().stop()
        getPlayerLazy().clearMediaItems()
        getPlayerLazy().setMediaItem(mediaItem)
        getPlayerLazy().setPlayWhenReady(true)
        getPlayerLazy().prepare()
    }

    fun rewind() {
        // Floored at zero: with position 3000 the seek goes to 0 rather than -2000.
        val seekPosition = (getPlayerLazy().currentPosition - 5000).coerceAtLeast(0)
        getPlayerLazy().seekTo(seekPosition)
    }

    fun seekTo(position: Long) {
        getPlayerLazy().seekTo(position)
    }

    /**
     * stopSelf destroys the service, and so releases the player and session in onDestroy, only
     * once no clients remain bound.
     */
    fun stopPlayback() {
        getPlayerLazy().stop()
        notifications.stopForeground(this)
        stopSelf()
    }

    /**
     * The video, text and metadata outputs are handed through but not attached to the single
     * renderer.
     */
    private val renderersFactory = RenderersFactory { handler, videoListener, audioListener, textOutput, metadataOutput ->
        createAudioRenderers(this, handler, videoListener, audioListener, textOutput, metadataOutput)
    }

    private val extractorsFactory = ExtractorsFactory { createExtractors() }

    /**
     * Each transport control maps one-to-one onto the service method of the same purpose.
     */
    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onStop() {
            stopPlayback()
        }

        override fun onFastForward() {
            this@AudioPlaybackService.fastForward()
        }

        override fun onPause() {
            this@AudioPlaybackService.pause()
        }

        override fun onPlay() {
            this@AudioPlaybackService.play()
        }

        override fun onPlayFromUri(uri: Uri, extras: Bundle?) {
            this@AudioPlaybackService.playFromUri(uri, extras)
        }

        override fun onRewind() {
            this@AudioPlaybackService.rewind()
        }

        override fun onSeekTo(position: Long) {
            seekTo(position)
        }
    }

    /**
     * Play, playing and playback-state changes all republish the session state and redraw the
     * notification. Timeline changes refresh the metadata instead.
     */
    private val playerListener = object : Player.EventListener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }

        // Publishes the player's new state and shows the error, but the service keeps running;
        // only stop paths call stopSelf.
        override fun onPlayerError(error: ExoPlaybackException) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            Toast.makeText(this@AudioPlaybackService, error.localizedMessage, Toast.LENGTH_LONG).show()
            Timber.e(error, "AudioPlaybackService error")
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // The tag is the extras Bundle set in playFromUri. A missing tag, or one that is not a
            // Bundle, gives null here.
            var mediaMetadata = getPlayerLazy().currentMediaItem?.playbackProperties?.tag as? Bundle
            // The duration is written only when it is positive and a Bundle exists; otherwise the
            // extras go on unchanged.
            if (getPlayerLazy().duration > 0 && mediaMetadata != null) {
                mediaMetadata.putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, getPlayerLazy().duration)
            }
            metadataHelper.updateMetadata(mediaMetadata, applicationContext, getMediaSessionLazy())
        }

        override fun onPlaybackStateChanged(nextState: Int) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }
    }

    /**
     * Logs load errors with Timber, including canceled loads; it overrides no other analytics
     * events.
     */
    class EventLogger : AnalyticsListener {
        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean
        ) {
            Timber.e(error, "AudioPlaybackService load error")
        }
    }
}
