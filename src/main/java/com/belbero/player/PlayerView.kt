/*
 * Shows one audio clip as a waveform with a play/pause button and a buffering spinner, and drives
 * an AudioPlayerComponent from them. prepare downloads the file through FileStorage, draws its
 * waveform and wires the button to bindMedia, which binds the local file URI to the component and
 * then watches its state. watchMediaState combines the playback and metadata flows and updates the
 * controls only while the reported media id equals this view's key. A second collector moves the
 * waveform every 100 ms during playback. All work runs in one main-thread scope whose children are
 * cancelled by reset, by detach and by each bindMedia.
 */
package com.belbero.player

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import app.coroutines.collectIn
import co.quateto.gap.R
import app.files.FileStorage
import app.media.AudioPlayerComponent
import app.waveform.WaveformSeekListener
import com.masoudss.lib.WaveformSeekBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs)
{
    /**
     * Turns user drags on the waveform into seeks. Progress is in seconds, because maxProgress is
     * the duration divided by 1000, so a drag to 12.5 seeks to 12500 ms. Changes not made by the
     * user, such as the ticker setting progress, are ignored, so the ticker never seeks.
     */
    private inner class ProgressChangeListener(
        private val component: AudioPlayerComponent
    ) : WaveformSeekListener {
        override fun onProgressChanged(
            waveformSeekBar: WaveformSeekBar,
            progress: Float,
            fromUser: Boolean
        ) {
            if (fromUser) {
                scope.launch {
                    component.seekTo((progress * 1_000).toLong())
                }
            }
        }
    }

    /**
     * Main.immediate runs UI updates without re-dispatch when already on the main thread.
     * SupervisorJob keeps a failing child from cancelling its siblings or the scope, and the scope
     * is reused after every cancelChildren.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    /**
     * Must run before the findViewById initializers below, since Kotlin runs property initializers
     * and init blocks in declaration order.
     */
    init {
        inflate(context, R.layout.player_view, this)
    }

    private val playPauseButton: ImageButton = findViewById(R.id.playPauseButton)
    private val audioWave: WaveformSeekBar = findViewById(R.id.audioWave)
    private val bufferingProgressBar: ContentLoadingProgressBar = findViewById(R.id.bufferingProgressBar)

    /**
     * Seeking stays off until playback reports playing or buffering.
     */
    init {
        audioWave.isEnabled = false
    }

    fun prepare(
        key: String,
        url: String,
        name: String,
        playerComponent: AudioPlayerComponent
    ) {
        scope.launch {
            bufferingProgressBar.isVisible = true
            // Placeholder waveform while the audio file is loading
            audioWave.setSampleFrom(IntArray(26) { i -> if (i == 0) 1 else 0 })

            val file = FileStorage.downloadAsFile(
                key = key,
                url = url,
                fileName = name
            )

            bufferingProgressBar.isVisible = false

            // If the download yields null, the spinner is hidden and the placeholder remains with
            // no click listener.
            if (file != null) {
                audioWave.setSampleFrom(file.path)
                playPauseButton.setOnClickListener {
                    bindMedia(
                        mediaId = key,
                        url = FileStorage.toFileUri(file).toString(),
                        title = name,
                        component = playerComponent
                    )
                }
                // Watching starts without binding, so if the component already reports this key
                // the controls match it at once. Otherwise the mismatch branch points the button
                // at bindMedia.
                watchMediaState(
                    mediaId = key,
                    url = FileStorage.toFileUri(file).toString(),
                    title = name,
                    component = playerComponent
                )
            }
        }
    }

    /**
     * Cancels any pending download and watchers, returns the controls to idle and draws a flat
     * waveform of ten zero samples.
     */
    fun reset() {
        scope.coroutineContext.cancelChildren()
        resetControls()
        audioWave.setSampleFrom(
            IntArray(10) { 0 }
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the children are cancelled. The scope stays active, so prepare works again after
        // the view is reattached.
        scope.coroutineContext.cancelChildren()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Touches on the enabled waveform are left to the seek bar
        return if (isTouchInside(view = audioWave, event = ev) &&
            audioWave.isEnabled
        ) {
            // Stops ancestors such as scrolling containers from taking the drag. Returning false
            // lets the event reach the seek bar.
            parent?.requestDisallowInterceptTouchEvent(true)
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    /**
     * Cancelling first stops the previous watchers, so only one pair of collectors writes to the
     * controls. The component gets the file URI as its media id, and the key is sent as
     * METADATA_KEY_MEDIA_ID in the extras. That key is the value watchMediaState compares with the
     * id in the playback state extras.
     */
    private fun bindMedia(
        mediaId: String,
        url: String,
        title: String,
        component: AudioPlayerComponent
    ) {
        scope.coroutineContext.cancelChildren()
        scope.launch {
            component.bind(
                mediaId = url,
                extras = bundleOf(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE to title,
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID to mediaId
                )
            )
            watchMediaState(
                mediaId = mediaId,
                url = url,
                title = title,
                component = component
            )
        }
    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds, so nesting depth does not
     * matter. A view at (40, 300) sized 200x60 contains (100, 330) but not (100, 365).
     */
    private fun isTouchInside(
        view: View,
        event: MotionEvent
    ): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        val rect = Rect(
            location[0],
            location[1],
            location[0] + view.measuredWidth,
            location[1] + view.measuredHeight
        )

        return rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Leaves the button with no click listener. Callers that want it clickable set a new listener
     * afterwards.
     */
    private fun resetControls() {
        audioWave.progress = 0f
        audioWave.onProgressChanged = null
        audioWave.isEnabled = false
        playPauseButton.setImageResource(R.drawable.ic_play)
        playPauseButton.setOnClickListener(null)
    }

    /**
     * Both collectors are children of the returned job, so cancelling the scope's children stops
     * both.
     */
    private fun watchMediaState(
        mediaId: String,
        url: String,
        title: String,
        component: AudioPlayerComponent
    ): Job {
        return scope.launch {
            val changeListener = ProgressChangeListener(component = component)
            component.playbackUpdates
                .combine(flow = component.metadataUpdates) { playbackState, metadata ->
                    val trackId = playbackState.extras?.getString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                    )
                    val duration = metadata.getLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION
                    )
                    // A state for any other track sends this view to the else branch and resets
                    // it, so only the view whose key is current shows playback.
                    if (trackId == mediaId) {
                        // A missing duration reads as 0 and leaves maxProgress unchanged. A value
                        // of 183000 ms gives a maxProgress of 183 seconds.
                        if (duration > 0L) {
                            audioWave.maxProgress = duration / 1_000f
                        }
                        when (playbackState.state) {
                            PlaybackStateCompat.STATE_PLAYING -> {
                                bufferingProgressBar.hide()
                                audioWave.onProgressChanged = changeListener
                                audioWave.isEnabled = true
                                playPauseButton.setImageResource(R.drawable.ic_pause)
                                playPauseButton.setOnClickListener {
                                    scope.launch { component.pause() }
                                }
                            }
                            PlaybackStateCompat.STATE_PAUSED -> {
                                bufferingProgressBar.hide()
                                audioWave.isEnabled = false
                                playPauseButton.setImageResource(R.drawable.ic_play)
                                playPauseButton.setOnClickListener {
                                    scope.launch { component.play() }
                                }
                            }
                            PlaybackStateCompat.STATE_STOPPED -> {
                                bufferingProgressBar.hide()
                                audioWave.progress = 0f
                                audioWave.isEnabled = false
                                playPauseButton.setImageResource(R.drawable.ic_play)
                                playPauseButton.setOnClickListener {
                                    scope.launch { component.play() }
                                }
                            }
                            PlaybackStateCompat.STATE_BUFFERING -> {
                                bufferingProgressBar.show()
                                audioWave.onProgressChanged = changeListener
                                audioWave.isEnabled = true
                                playPauseButton.setImageResource(R.drawable.ic_pause)
                                playPauseButton.setOnClickListener {
                                    scope.launch { component.pause() }
                                }
                            }
                            else -> Unit
                        }
                    } else {
                        // Another track is current, so the next tap rebinds this clip.
                        resetControls()
                        playPauseButton.setOnClickListener {
                            bindMedia(
                                mediaId = mediaId,
                                url = url,
                                title = title,
                                component = component
                            )
                        }
                    }
                }
                .launchIn(scope = this@launch)

            // transformLatest cancels the previous loop whenever a new state arrives, so each loop
            // extrapolates from the newest state. States that are not playing this key emit
            // nothing, which freezes the waveform where it is.
            component.playbackUpdates
                .transformLatest { playbackState ->
                    val trackId = playbackState.extras?.getString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                    )
                    if (playbackState.state == PlaybackStateCompat.STATE_PLAYING &&
                        trackId == mediaId
                    ) {
                        while (this@launch.isActive) {
                            // Extrapolate the position from the last reported state
                            val timeDelta = SystemClock.elapsedRealtime() -
                                    playbackState.lastPositionUpdateTime

                            // With position 5000 ms, speed 1.0 and an update 250 ms ago, this
                            // gives 5250 ms, which is emitted as 5.25 seconds.
                            val position = playbackState.position +
                                    (playbackState.playbackSpeed * timeDelta)

                            emit(position / 1_000f)
                            // This loop checks the outer job's isActive, so a newer state ends it
                            // only through this delay being cancelled.
                            delay(100L)
                        }
                    } else {
                        return@transformLatest
                    }
                }
                .collectIn(coroutineScope = this@launch) { position ->
                    audioWave.progress = position
                }
        }
    }
}
