package com.masoudss.lib;

/**
 * Stand-in for WaveformSeekBar's progress callback.
 */
public interface SeekBarOnProgressChanged {
    void onProgressChanged(WaveformSeekBar waveformSeekBar, float progress, boolean fromUser);
}
