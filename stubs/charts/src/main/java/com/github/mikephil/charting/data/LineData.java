package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart: the lines of a line chart. */
public class LineData extends ChartData<LineDataSet> {
    public LineData(LineDataSet... dataSets) {
        super(dataSets);
    }
}
