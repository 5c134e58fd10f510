/*
 * Plays an audio recording picked by a deeplink passed in the fragment arguments. The deeplink
 * selects a data provider that is handed to the view model. onViewCreated loads a URL and metadata
 * from that provider and binds the shared player, wires each button to player or data-source
 * calls, and observes the player's playback and metadata flows to drive visibility, the play icon,
 * the seek bar and the time labels. While playing, a single progress job advances the seek bar
 * each second; stopping, other non-playing states, dragging the seek bar or destroying the view
 * cancel it, and destroying the view also unbinds the player.
 */
package playdialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import app.ui.binding.LifecycleViewBinder
import deeplinks.CallDeeplink
import deeplinks.UrlDeeplink
import app.files.FileStorage
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.media.AudioPlayerComponent
import app.navigation.BaseScreenActivity
import app.navigation.Deeplink
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import app.player.CallRecordDataProvider
import app.player.CallRecordMeta
import player.R
import app.player.UrlRecordDataProvider

class PlayDialog : DialogFragment() {

    /**
     * The "DEEPLINK" argument chooses the provider passed to the view model: a call deeplink reads
     * by call id and a URL deeplink by URL. A missing argument falls back to an empty UrlDeeplink,
     * and any other deeplink type gets an empty-URL provider. requireArguments throws when no
     * arguments bundle is set, so instances are expected to come from show.
     */
    private val viewModel: DialogViewModel by viewModel {
        val deeplink = requireArguments().getParcelable<Deeplink>("DEEPLINK") ?: UrlDeeplink("")
        parametersOf(
            when (deeplink) {
                is CallDeeplink -> CallRecordDataProvider(deeplink.callId)
                is UrlDeeplink -> UrlRecordDataProvider(deeplink.url)
                else -> UrlRecordDataProvider("")
            }
        )
    }

    private val player: AudioPlayerComponent by inject()

    /**
     * Maps the record's fields onto standard MediaMetadataCompat keys so the player receives them
     * as extras in bind.
     */
    private fun toMediaBundle(meta: CallRecordMeta): Bundle =
        bundleOf(
            MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE to meta.title,
            MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE to meta.subtitle,
            MediaMetadataCompat.METADATA_KEY_DATE to meta.createdAt,
            MediaMetadataCompat.METADATA_KEY_DURATION to meta.durationMs,
        )

    /**
     * Turns milliseconds into "m:ss", truncating any partial second. For example, 125500 ms gives
     * 125 s, which is 2 min and 5 s, so the result is "2:05". Minutes are not wrapped into hours,
     * so 3600000 gives "60:00".
     */
    private fun Long.toFormattedTime(): String {
        val totalSeconds = this / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds - minutes * 60
        return "$minutes:${if (seconds < 10) "0$seconds" else seconds}"
    }

    /**
     * Holds at most one ticker at a time, because startProgressUpdates cancels any previous job
     * before it stores a new one.
     */
    private var progressJob: Job? = null

    private fun stopProgressUpdates() {
        progressJob?.cancel()
        progressJob = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.PlayDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_play, container, false)
    }

    override fun onDestroyView() {
        // This runs on the fragment's own lifecycleScope, not the view's, and with NonCancellable,
        // so stopping the ticker and unbinding the player are not cut short if that scope is
        // cancelled.
        lifecycleScope.launch(NonCancellable) {
            stopProgressUpdates()
            player.unbind()
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        //region Views
        val loadingView = view.findViewById<View>(R.id.loading_view)
        val errorView = view.findViewById<View>(R.id.error_view)
        val playerView = view.findViewById<View>(R.id.player_view)
        val bufferingProgressBar = view.findViewById<View>(R.id.buffering_progress_bar)
        val playButton = view.findViewById<ImageButton>(R.id.play_button)
        val rewindButton = view.findViewById<View>(R.id.rewind_button)
        val fastForwardButton = view.findViewById<View>(R.id.fast_forward_button)
        val openTicketButton = view.findViewById<View>(R.id.open_ticket_button)
        val shareButton = view.findViewById<View>(R.id.share_button)
        val closeButton = view.findViewById<View>(R.id.close_button)
        val positionSeekbar = view.findViewById<SeekBar>(R.id.position_seekbar)
        val currentPositionTextView = view.findViewById<TextView>(R.id.current_position_text)
        val maxPositionTextView = view.findViewById<TextView>(R.id.max_position_text)
        //endregion

        //region Initial Player data binding
        // load data source
        viewLifecycleOwner.lifecycleScope.launch {
            // The URL and the metadata load one after the other. A null or blank URL shows the
            // error view and skips binding. Otherwise the loading view stays up until the player
            // reports PLAYING or BUFFERING.
            val url = viewModel.dataSource.loadUrl()
            val meta = viewModel.dataSource.loadMeta()
            if (url.isNullOrBlank()) {
                loadingView.visibility = View.GONE
                errorView.visibility = View.VISIBLE
            } else {
                player.bind(url, extras = toMediaBundle(meta))
            }
        }
        //endregion

        //region Action buttons
        LifecycleViewBinder(playButton, viewLifecycleOwner).run {
            this.view.setOnClickListener {
                owner.lifecycleScope.launch {
                    // This toggles on the current state. STOPPED or PAUSED starts playback, and
                    // BUFFERING or PLAYING pauses it. Any other state, or a null state, leaves the
                    // click with no effect.
                    val state = player.playerState()
                    when (state?.state) {
                        PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED -> {
                            player.play()
                        }
                        PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING -> {
                            player.pause()
                        }
                    }
                }
            }
        }

        LifecycleViewBinder(rewindButton, viewLifecycleOwner).run {
            this.view.setOnClickListener {
                owner.lifecycleScope.launch {
                    player.rewind()
                }
            }
        }

        LifecycleViewBinder(fastForwardButton, viewLifecycleOwner).run {
            this.view.setOnClickListener {
                owner.lifecycleScope.launch {
                    player.fastForward()
                }
            }
        }

        LifecycleViewBinder(openTicketButton, viewLifecycleOwner).run {
            this.view.setOnClickListener {
                owner.lifecycleScope.launch {
                    // A null deeplink leaves the dialog open and does nothing. Otherwise the
                    // dialog is dismissed and BaseScreenActivity starts with the clicked view's
                    // context, but only while the fragment still has an activity.
                    viewModel.dataSource.loadDeeplink()?.let { deeplink ->
                        dismiss()
                        activity?.run {
                            startActivity(BaseScreenActivity.createIntent(it.context, deeplink = deeplink))
                        }
                    }
                }
            }
        }

        LifecycleViewBinder(shareButton, viewLifecycleOwner).run {
            this.view.setOnClickListener {
                owner.lifecycleScope.launch {
                    // The "started" toast appears before the download is awaited. A null result
                    // shows the failure toast, and a URL opens the save-as dialog on the host
                    // activity.
                    Toast.makeText(it.context, R.string.download_started, Toast.LENGTH_LONG).show()
                    val url = viewModel.dataSource.enqueueDownload()
                    if (url == null) {
                        Toast.makeText(it.context, R.string.download_failed, Toast.LENGTH_LONG).show()
                    } else {
                        activity?.run { FileStorage.openSaveAsDialog(this, url) }
                    }
                }
            }
        }

        LifecycleViewBinder(closeButton, viewLifecycleOwner).run {
            this.view.setOnClickListener { dismiss() }
        }
        //endregion

        //region Seek bar
        positionSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Seek bar units are whole seconds, so progress is multiplied by 1000 to get
                // milliseconds. The label follows every change, but only user changes seek.
                // Updates made by the ticker therefore never feed back into seekTo.
                currentPositionTextView.text = (progress * 1000L).toFormattedTime()
                if (!fromUser) return
                viewLifecycleOwner.lifecycleScope.launch {
                    player.seekTo(progress * 1000L)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Stops the ticker so it does not move the thumb during a drag. Releasing the bar
                // does nothing, so ticking resumes only when the player next reports PLAYING.
                stopProgressUpdates()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        //endregion

        //region Player state observing
        player.playbackUpdates.asLiveData(viewLifecycleOwner.lifecycleScope.coroutineContext)
            .observe(viewLifecycleOwner) { state ->
                when (state.state) {
                    PlaybackStateCompat.STATE_STOPPED -> {
                        bufferingProgressBar.visibility = View.GONE
                        playButton.setImageResource(R.drawable.ic_play)
                        // Only STOPPED resets the bar to zero.
                        positionSeekbar.progress = 0
                        stopProgressUpdates()
                    }
                    PlaybackStateCompat.STATE_PLAYING -> {
                        loadingView.visibility = View.GONE
                        playerView.visibility = View.VISIBLE
                        bufferingProgressBar.visibility = View.GONE
                        playButton.setImageResource(R.drawable.ic_pause)
                        // Every PLAYING update restarts the ticker from the position reported in
                        // that state, so the display re-syncs with the player.
                        startProgressUpdates(state, positionSeekbar)
                    }
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        loadingView.visibility = View.GONE
                        playerView.visibility = View.VISIBLE
                        bufferingProgressBar.visibility = View.VISIBLE
                    }
                    else -> {
                        // Any other state, such as PAUSED, shows the play icon and stops ticking
                        // but keeps the current bar position.
                        bufferingProgressBar.visibility = View.GONE
                        playButton.setImageResource(R.drawable.ic_play)
                        stopProgressUpdates()
                    }
                }
            }

        player.metadataUpdates.asLiveData(viewLifecycleOwner.lifecycleScope.coroutineContext)
            .observe(viewLifecycleOwner) { metadata ->
                val duration = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)
                // The maximum is in whole seconds, to match the progress units. For example, a
                // duration of 90500 ms gives a max of 90 and a label of "1:30". If the key is
                // absent, getLong returns 0, so the max becomes 0.
                positionSeekbar.max = (duration / 1000L).toInt()
                maxPositionTextView.text = duration.toFormattedTime()
            }
        //endregion
    }

    // Advances the seek bar once a second from the reported position while playing
    private fun startProgressUpdates(state: PlaybackStateCompat, playerSeekBar: SeekBar) {
        // The position is not read from the player again. It is advanced by exactly 1000 ms per
        // tick, which assumes normal-speed playback. For example, a position of 4300 shows 4, then
        // 5 after one second.
        var currentProgress = state.position
        stopProgressUpdates()
        progressJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                // Setting progress here triggers onProgressChanged with fromUser false, which
                // updates the current-time label without seeking.
                playerSeekBar.progress = (currentProgress / 1000L).toInt()
                delay(1000L)
                currentProgress += 1000L
            }
        }
    }

    companion object {

        /**
         * Shows the dialog only for an AppCompatActivity host; a null host or any other activity
         * is ignored silently. The deeplink is stored under the same "DEEPLINK" key that the view
         * model reads.
         */
        fun show(host: Activity?, deeplink: Deeplink) {
            if (host is AppCompatActivity) {
                val dialog = PlayDialog()
                dialog.arguments = bundleOf("DEEPLINK" to deeplink)
                dialog.show(host.supportFragmentManager, null)
            }
        }
    }
}
