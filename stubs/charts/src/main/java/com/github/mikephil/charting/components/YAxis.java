package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart: a value axis; NaN bounds mean "from the data". */
public class YAxis extends ComponentBase {
    private float mAxisMinimum = Float.NaN;
    private float mAxisMaximum = Float.NaN;
    private float mGranularity = 1f;

    /**
     * NaN until set; MPAndroidChart instead returns the bound computed from the data.
     */
    public float getAxisMinimum() { return mAxisMinimum; }

    public void setAxisMinimum(float min) { mAxisMinimum = min; }

    public float getAxisMaximum() { return mAxisMaximum; }

    public void setAxisMaximum(float max) { mAxisMaximum = max; }

    public float getGranularity() { return mGranularity; }

    public void setGranularity(float granularity) { mGranularity = granularity; }
}
