package com.belbero.player.audio

import ac.t_2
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
import app.notification.PendingIntentFlags
import bc.s0_2
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.g0_2
import com.google.android.exoplayer2.h_2
import com.google.android.exoplayer2.q0_2
import com.google.android.exoplayer2.t0_2
import com.google.android.exoplayer2.u0_2
import com.google.android.exoplayer2.x0_2
import gc.i_2
import java.io.IOException

class AudioPlaybackService : Service() {

    companion object {
        @JvmStatic
        private fun createExtractors(): Array<gc.d_2> {
            return arrayOf(
                hc.f_2(),
                kc.b_2(),
                jc.d_2(),
                ic.g_2()
            )
        }

        // Only an audio renderer is created; the other outputs are not used
        @JvmStatic
        private fun createAudioRenderers(
            service: AudioPlaybackService,
            handler: Handler,
            videoListener: xc.g_2,
            audioListener: com.google.android.exoplayer2.audio.a_2,
            textOutput: sc.f_2,
            metadataOutput: mc.c_2
        ): Array<t0_2> {
            return arrayOf(
                com.google.android.exoplayer2.audio.g_2(
                    service.applicationContext,
                    com.google.android.exoplayer2.mediacodec.i_2.a,
                    handler,
                    audioListener
                )
            )
        }
    }

    private var bound: Boolean = false

    private val notifications = MediaNotificationHelper()

    private val sessionConnector = PlaybackStateUpdater()

    private val metadataHelper = MetadataUpdater()

    /**
     * Player and session are built lazily, on first use in onCreate, after every property
     * initializer has run; building them here eagerly would read renderersFactory,
     * extractorsFactory, playerListener and sessionCallback before they are assigned.
     */
    private val playerLazy = lazy { createPlayer() }

    private val mediaSessionLazy = lazy { buildMediaSession() }

    /**
     * Creating the binder forces the media session into existence, because it needs the session
     * token.
     */
    private val binderLazy = lazy {
        MediaBinder(getMediaSessionLazy().sessionToken)
    }

    private fun getPlayerLazy() = playerLazy.value

    private fun getMediaSessionLazy() = mediaSessionLazy.value

    private fun getBinder() = binderLazy.value

    private fun createPlayer(): h_2 {
        return u0_2
            .b_2(applicationContext, renderersFactory, extractorsFactory)
            .A(1)
            .y(
                cc.d_2
                    .b_2()
                    .b(1)
                    .a(),
                true
            )
            .z(true)
            .x()
            .apply {
                k0(playerListener)
                j0(EventLogger())
            }
    }

    private fun activateSession() {
        sessionConnector.updatePlaybackState(mediaSessionLazy.value, playerLazy.value)
        metadataHelper.updateMetadata(null, applicationContext, getMediaSessionLazy())
        // Starting the service, not just binding it, keeps it alive after the last client unbinds,
        // until stopPlayback calls stopSelf.
        startService(Intent(applicationContext, AudioPlaybackService::class.java))
        notifications.startForeground(this, getMediaSessionLazy())
    }

    private fun buildMediaSession(): MediaSessionCompat {
        val receiverName = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        val mediaButtonIntent = Intent(this, MediaButtonReceiver::class.java)
        mediaButtonIntent.action = Intent.ACTION_MEDIA_BUTTON
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            mediaButtonIntent,
            PendingIntentFlags.getMutableFlag()
        )
        val session = MediaSessionCompat(
            applicationContext,
            "Audio Playback Service",
            receiverName,
            pendingIntent
        )
        session.setCallback(sessionCallback)
        session.i(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        return session
    }

    fun fastForward() {
        // Capped at x(): with A() at 12000 and x() at 15000 the seek goes to 15000, not 17000.
        val seekPosition = (getPlayerLazy().A() + 5000).coerceAtMost(getPlayerLazy().x())
        getPlayerLazy().o(seekPosition)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Only a first bind activates the session; later clients arrive through onRebind because
        // onUnbind returns true.
        if (!bound) {
            activateSession()
        }

        bound = true
        return getBinder()
    }

    override fun onCreate() {
        super.onCreate()
        getPlayerLazy()     // Invoke player creation
        getMediaSessionLazy().f(true)
    }

    override fun onDestroy() {
        getPlayerLazy().a()
        getMediaSessionLazy().f(false)
        getMediaSessionLazy().e()
        super.onDestroy()
    }

    override fun onRebind(intent: Intent?) {
        bound = true

        if (notifications.isForeground()) {
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // MediaButtonReceiver sends media button intents here; handleIntent passes them to
        // sessionCallback and returns null for a null or non-button intent, so the stop check is
        // skipped then.
        val event = MediaButtonReceiver.handleIntent(getMediaSessionLazy(), intent)
        if (event != null && event.keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            stopPlayback()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, for the next client.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        val state = getPlayerLazy().d()
        if (state == 4) { // Stop session on playback completed
            stopPlayback()
            return false
        } else {
            // The notification is redrawn with the unbound flag so it reflects that no client is
            // attached.
            bound = false
            if (notifications.isForeground()) {
                notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
            }

            return true
        }
    }

    fun pause() {
        getPlayerLazy().s(false)
    }

    fun play() {
        val state = getPlayerLazy().d()
        if (state == 4) { // Playback ended, start again
            getPlayerLazy().m()
        }
        getPlayerLazy().s(true)
    }

    fun playFromUri(uri: Uri, extras: Bundle?) {
        // Session state, metadata and notification are refreshed before the new item is loaded, so
        // clients see the new extras straight away.
        sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
        metadataHelper.updateMetadata(extras, applicationContext, getMediaSessionLazy())

        notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)

        val mediaItem = g0_2
            .c_2()
            .s(uri)
            .r(extras)
            .a()
        getPlayerLazy().stop()
        getPlayerLazy().h()
        getPlayerLazy().l(mediaItem)
        getPlayerLazy().s(true)
        getPlayerLazy().e()
    }

    fun rewind() {
        // Floored at zero: with A() at 3000 the seek goes to 0 rather than -2000.
        val seekPosition = (getPlayerLazy().A() - 5000).coerceAtLeast(0)
        getPlayerLazy().o(seekPosition)
    }

    fun seekTo(position: Long) {
        getPlayerLazy().o(position)
    }

    fun stopPlayback() {
        getPlayerLazy().stop()
        // Foreground is dropped before stopSelf so the service can be destroyed once no client is
        // bound.
        notifications.stopForeground(this)
        stopSelf()
    }

    /**
     * Only the audio renderer from createAudioRenderers is returned; the other outputs are passed
     * through unused.
     */
    private val renderersFactory = t_2 { handler, videoListener, audioListener, textOutput, metadataOutput ->
        createAudioRenderers(this, handler, videoListener, audioListener, textOutput, metadataOutput)
    }

    private val extractorsFactory = i_2 { createExtractors() }

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun C() {
            stopPlayback()
        }

        override fun f() {
            this@AudioPlaybackService.fastForward()
        }

        override fun h() {
            this@AudioPlaybackService.pause()
        }

        override fun i() {
            this@AudioPlaybackService.play()
        }

        override fun p(uri: Uri, extras: Bundle?) {
            this@AudioPlaybackService.playFromUri(uri, extras)
        }

        override fun r() {
            this@AudioPlaybackService.rewind()
        }

        override fun s(position: Long) {
            seekTo(position)
        }
    }

    private val playerListener = object : q0_2.c_2 {
        override fun V(playWhenReady: Boolean) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }

        override fun j(error: ExoPlaybackException) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            Toast.makeText(this@AudioPlaybackService, error.localizedMessage, Toast.LENGTH_LONG).show()
            xr.a_2.e(error, "AudioPlaybackService error")
        }

        override fun k(isPlaying: Boolean) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }

        override fun p(timeline: x0_2, reason: Int) {
            // The extras may be absent or not a Bundle; the cast then yields null and null is
            // passed on.
            var mediaMetadata = getPlayerLazy().i()?.b?.h as? Bundle
            // The duration is written only when x() is positive and a Bundle exists; otherwise the
            // extras go on unchanged.
            if (getPlayerLazy().x() > 0 && mediaMetadata != null) {
                mediaMetadata.putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, getPlayerLazy().x())
            }
            metadataHelper.updateMetadata(mediaMetadata, applicationContext, getMediaSessionLazy())
        }

        override fun q(nextState: Int) {
            sessionConnector.updatePlaybackState(getMediaSessionLazy(), getPlayerLazy())
            notifications.showNotification(applicationContext, getMediaSessionLazy(), bound)
        }
    }

    /**
     * Load errors are only logged here; playback failures reach the listener, which also shows a
     * toast.
     */
    class EventLogger : s0_2 {
        override fun W(
            eventTime: s0_2.a_2,
            loadEventInfo: qc.g_2,
            mediaLoadData: qc.h_2,
            error: IOException,
            wasCanceled: Boolean
        ) {
            xr.a_2.e(error, "AudioPlaybackService load error")
        }
    }
}
