package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import java.util.List;

/** Stand-in for MPAndroidChart: the points of one line. */
public class LineDataSet extends DataSet<Entry> {
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;
    private boolean mDrawFilled = false;
    private Drawable mFillDrawable;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    public float getLineWidth() { return mLineWidth; }

    /**
     * Kept unclamped and in dp; MPAndroidChart clamps it to 0.2–10 dp and stores pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }

    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }

    public boolean isDrawCirclesEnabled() { return mDrawCircles; }

    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }

    public boolean isDrawFilledEnabled() { return mDrawFilled; }

    public Drawable getFillDrawable() { return mFillDrawable; }

    public void setFillDrawable(Drawable drawable) { mFillDrawable = drawable; }
}
