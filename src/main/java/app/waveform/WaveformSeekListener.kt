package app.waveform

import com.masoudss.lib.SeekBarOnProgressChanged

/**
 * Callback for seek bar progress changes, carrying the fromUser flag: the library's own listener.
 */
typealias WaveformSeekListener = SeekBarOnProgressChanged
