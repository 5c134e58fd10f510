/*
 * Imitates a waveform seek bar view: samples given directly, or averaged from a file's raw bytes,
 * are drawn as bars scaled to the tallest, and progress set in code or by a touch is passed to the
 * listener, with fromUser false for code and true for touch.
 */
package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for WaveformSeekBar: a seek bar drawn as one bar per sample. Bars left of the progress
 * take the progress colour; a drag moves the progress and reports it with fromUser = true.
 */
public class WaveformSeekBar extends View {
    /** Bars read from an audio file; the real library decodes the audio, this reads the raw bytes. */
    private static final int FILE_SAMPLES = 50;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] sample = new int[0];
    private float progress = 0f;
    private float maxProgress = 100f;
    private SeekBarOnProgressChanged onProgressChanged;

    public WaveformSeekBar(Context context) { this(context, null); }

    public WaveformSeekBar(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public WaveformSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundPaint.setColor(Color.LTGRAY);
        progressPaint.setColor(Color.WHITE);
    }

    public void setSampleFrom(int[] samples) {
        sample = samples.clone();
        invalidate();
    }

    /** Samples from an audio file: the mean byte magnitude of each of FILE_SAMPLES equal parts. */
    public void setSampleFrom(String path) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] bytes = in.readAllBytes();
            int[] samples = new int[FILE_SAMPLES];
            int part = Math.max(1, bytes.length / FILE_SAMPLES);
            for (int i = 0; i < FILE_SAMPLES && i * part < bytes.length; i++) {
                long sum = 0;
                int end = Math.min(bytes.length, (i + 1) * part);
                for (int j = i * part; j < end; j++) sum += Math.abs(bytes[j]);
                samples[i] = (int) (sum / (end - i * part));
            }
            setSampleFrom(samples);
        } catch (IOException e) {
            setSampleFrom(new int[0]);
        }
    }

    public float getProgress() { return progress; }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
        if (onProgressChanged != null) onProgressChanged.onProgressChanged(this, progress, false);
    }

    public float getMaxProgress() { return maxProgress; }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public SeekBarOnProgressChanged getOnProgressChanged() { return onProgressChanged; }

    public void setOnProgressChanged(SeekBarOnProgressChanged listener) { onProgressChanged = listener; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sample.length == 0) return;
        int max = 1;
        for (int s : sample) max = Math.max(max, s);
        float width = (float) getWidth() / sample.length;
        float played = maxProgress > 0 ? progress / maxProgress * getWidth() : 0f;
        float middle = getHeight() / 2f;
        for (int i = 0; i < sample.length; i++) {
            float half = Math.max(1f, (float) sample[i] / max * middle);
            float left = i * width;
            canvas.drawRect(left, middle - half, left + width * 0.7f, middle + half,
                    left < played ? progressPaint : backgroundPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float x = Math.max(0f, Math.min(event.getX(), getWidth()));
                progress = x / getWidth() * maxProgress;
                invalidate();
                if (onProgressChanged != null) onProgressChanged.onProgressChanged(this, progress, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
