package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart: a pie's one data set. */
public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }

    public PieDataSet getDataSet() { return mDataSets.get(0); }
}
