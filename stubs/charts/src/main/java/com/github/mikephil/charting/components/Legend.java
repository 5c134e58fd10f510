package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart: the chart's own legend (not drawn here). */
public class Legend extends ComponentBase {
}
