/*
 * Derives a session playback state from the player's state and its play-when-ready flag. It then
 * publishes that state with the transport actions allowed for it, the current position, and some
 * metadata fields copied into the extras. updatePlaybackState picks the state, and publishState
 * builds and sets it using a builder that is shared across calls.
 */
package app.media.session

import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player

class PlaybackStateUpdater {
    /**
     * The builder is reused for every publish, so each field must be set on every call to avoid
     * carrying over a previous value.
     */
    private val stateBuilder = PlaybackStateCompat.Builder()

    /**
     * Buffering and playing offer pause, and paused offers play. All three also allow seeking,
     * fast-forward and rewind. Stopped only offers play and play-pause.
     */
    private val actionsByState = mapOf(
        PlaybackStateCompat.STATE_BUFFERING to
                (PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_FAST_FORWARD or
                PlaybackStateCompat.ACTION_REWIND or
                PlaybackStateCompat.ACTION_PAUSE),
        PlaybackStateCompat.STATE_PAUSED to
                (PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_FAST_FORWARD or
                PlaybackStateCompat.ACTION_REWIND or
                PlaybackStateCompat.ACTION_PLAY),
        PlaybackStateCompat.STATE_PLAYING to
                (PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SEEK_TO or
                PlaybackStateCompat.ACTION_FAST_FORWARD or
                PlaybackStateCompat.ACTION_REWIND or
                PlaybackStateCompat.ACTION_PAUSE),
        PlaybackStateCompat.STATE_STOPPED to
                (PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_PLAY),
    )

    private fun publishState(
        state: Int,
        mediaSession: MediaSessionCompat,
        player: Player,
    ) {
        // States absent from the map, such as STATE_ERROR and STATE_NONE, get 0, meaning no
        // actions are offered.
        val action = actionsByState[state] ?: 0L
        val playbackStateBuilder = stateBuilder
            .setState(
                state,
                player.currentPosition,
                1f,
            )
            .setActions(action)
        // Copy the current metadata into the playback state extras
        val extras = Bundle()
        // If the controller or its metadata is null, all three extras are stored as null strings.
        val metadata = mediaSession.controller?.metadata?.bundle
        extras.putString(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
            metadata?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE),
        )
        extras.putString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
            metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID),
        )
        extras.putString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
            metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI),
        )
        playbackStateBuilder.setExtras(extras)
        if (state == PlaybackStateCompat.STATE_ERROR) {
            // When the player reports no error object, an empty message is published.
            val errorMessage = player.playerError?.localizedMessage ?: ""
            playbackStateBuilder.setErrorMessage(
                PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR,
                errorMessage,
            )
        } else {
            // Clearing the message is needed because the shared builder would otherwise keep an
            // earlier error message after the player recovers.
            playbackStateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, null)
        }
        val playbackState = playbackStateBuilder.build()
        mediaSession.setPlaybackState(playbackState)
    }

    fun updatePlaybackState(
        mediaSession: MediaSessionCompat,
        player: Player,
    ) {
        val playbackStateCode =
            player.playbackState
        val playWhenReadyFlag = player.playWhenReady

        // The order of checks matters. Buffering or ready with play-when-ready gives buffering or
        // playing, and either state without it gives paused. For example, READY with playWhenReady
        // false gives STATE_PAUSED with ACTION_PLAY available. ENDED always gives stopped. Only
        // the remaining case, idle, is checked for an error, yielding ERROR or NONE.
        publishState(
            if ((playbackStateCode == Player.STATE_BUFFERING) && playWhenReadyFlag) {
                PlaybackStateCompat.STATE_BUFFERING
            } else if ((playbackStateCode == Player.STATE_READY) && playWhenReadyFlag) {
                PlaybackStateCompat.STATE_PLAYING
            } else if (playbackStateCode == Player.STATE_BUFFERING || playbackStateCode == Player.STATE_READY) {
                PlaybackStateCompat.STATE_PAUSED
            } else if (playbackStateCode == Player.STATE_ENDED) {
                PlaybackStateCompat.STATE_STOPPED
            } else if (player.playerError != null) {
                PlaybackStateCompat.STATE_ERROR
            } else {
                // Player.STATE_IDLE
                PlaybackStateCompat.STATE_NONE
            },
            mediaSession,
            player,
        )
    }
}
