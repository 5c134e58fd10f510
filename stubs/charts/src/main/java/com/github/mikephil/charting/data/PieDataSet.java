package com.github.mikephil.charting.data;

import java.util.List;

/** Stand-in for MPAndroidChart: the slices of a pie. */
public class PieDataSet extends DataSet<PieEntry> {
    private float mSliceSpace = 0f;

    public PieDataSet(List<PieEntry> yVals, String label) {
        super(yVals, label);
    }

    public float getSliceSpace() { return mSliceSpace; }

    public void setSliceSpace(float spaceDp) { mSliceSpace = spaceDp; }
}
