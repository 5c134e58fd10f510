package app.waveform

import com.masoudss.lib.WaveformSeekBar

/**
 * Callback for seek bar progress changes, carrying the fromUser flag.
 */
interface WaveformSeekListener {
    fun onProgressChanged(
        waveformSeekBar: WaveformSeekBar, progress: Float, fromUser: Boolean
    )
}
