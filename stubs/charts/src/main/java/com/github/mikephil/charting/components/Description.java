package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart: the chart's description text (not drawn here). */
public class Description extends ComponentBase {
}
