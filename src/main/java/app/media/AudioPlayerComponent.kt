/*
 * Binds to AudioPlaybackService, builds a MediaControllerCompat from the session token that the
 * service's binder returns, and exposes transport controls plus filtered streams of playback state
 * and metadata. bind must run first: it starts the binding, waits for the controller, registers
 * the callback that feeds both shared flows, and then starts playback of the given URI. Every
 * control method waits on the connection's controller, so a call made before bind, or after
 * unbind, waits for the next connection. unbind removes the callback, unbinds the service and
 * clears the controller, which returns the component to its unbound state.
 */
package app.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.net.toUri
import app.ui.awaitFirst
import com.belbero.player.audio.AudioPlaybackService
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterNotNull

class AudioPlayerComponent(private val context: Context) {
    /**
     * Replay of 1 with DROP_OLDEST means tryEmit from the callback always succeeds, and a new
     * collector at once gets the latest state.
     */
    private val playbackStateFlow = MutableSharedFlow<PlaybackStateCompat>(1, 0, BufferOverflow.DROP_OLDEST)
    private val metadataFlow = MutableSharedFlow<MediaMetadataCompat>(1, 0, BufferOverflow.DROP_OLDEST)

    private val connection = MediaServiceConnection(context)

    val metadataUpdates: Flow<MediaMetadataCompat> get() = metadataStates
    val playbackUpdates: Flow<PlaybackStateCompat> get() = playbackStates

    private val controllerCallback = object : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(metadata: MediaMetadataCompat) {
            metadataFlow.tryEmit(metadata)
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            playbackStateFlow.tryEmit(state)
        }
    }

    /**
     * Only a change of the state code passes, so two STATE_PLAYING updates that differ only in
     * position give one emission.
     */
    private val playbackStates: Flow<PlaybackStateCompat> = playbackStateFlow.distinctUntilChangedBy(PlaybackStateToInt)
    /**
     * Bundle does not override equals, so this only filters out a repeat of the same bundle
     * instance.
     */
    private val metadataStates: Flow<MediaMetadataCompat> = metadataFlow.distinctUntilChangedBy(MetadataToBundle)

    suspend fun bind(mediaId: String, extras: Bundle) {
        val intent = Intent(context, AudioPlaybackService::class.java)

        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        // Suspends until onServiceConnected stores a controller.
        val controller = connection.awaitController()

        // The callback is registered before playFromUri so that the state and metadata changes
        // caused by starting playback reach the flows.
        controller.registerCallback(controllerCallback)

        val uri = mediaId.toUri()
        controller.transportControls.playFromUri(uri, extras)
    }

    suspend fun fastForward() {
        connection.awaitController()
            .transportControls
            .fastForward()
    }

    suspend fun pause() {
        connection.awaitController()
            .transportControls
            .pause()
    }

    suspend fun play() {
        connection.awaitController()
            .transportControls
            .play()
    }

    suspend fun playerState(): PlaybackStateCompat? {
        return connection.awaitController().playbackState
    }

    suspend fun rewind() {
        connection.awaitController()
            .transportControls
            .rewind()
    }

    suspend fun seekTo(position: Long) {
        connection.awaitController()
            .transportControls
            .seekTo(position)
    }

    /**
     * Any exception thrown while tearing down is returned as a failed Result instead of being
     * thrown.
     */
    suspend fun unbind() = runCatching {
        // Without this guard, a component that never connected would suspend forever in
        // awaitController.
        if (connection.isConnected()) {
            val controller = connection.awaitController()

            controller.unregisterCallback(controllerCallback)
            context.unbindService(connection)
            // Clearing makes isConnected false, so a second unbind does nothing, and later control
            // calls wait for a new bind.
            connection.clearController()
        }
    }

    private class MediaServiceConnection(
        private val context: Context
    ) : ServiceConnection {

        private val controllerState = MutableStateFlow<MediaControllerCompat?>(null)

        fun clearController() {
            controllerState.value = null
        }

        suspend fun awaitController(): MediaControllerCompat {
            return controllerState.filterNotNull().awaitFirst()
        }

        fun isConnected(): Boolean {
            return controllerState.value != null
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast requires the service to return a MediaBinder from onBind; any other binder
            // throws ClassCastException here.
            val mediaBinder = binder as MediaBinder

            controllerState.value = MediaControllerCompat(context, mediaBinder.sessionToken)
        }

        /**
         * The controller is kept, so isConnected stays true after the service disconnects.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            // no-op
        }

    }

    private object PlaybackStateToInt : Function1<PlaybackStateCompat, Int> {
        override fun invoke(state: PlaybackStateCompat): Int {
            return state.state
        }
    }

    private object MetadataToBundle : Function1<MediaMetadataCompat, Bundle> {
        override fun invoke(metadata: MediaMetadataCompat): Bundle {
            return metadata.bundle
        }
    }
}
