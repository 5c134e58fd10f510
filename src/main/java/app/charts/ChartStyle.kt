package app.charts

import android.graphics.drawable.Drawable
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.LineDataSet

/**
 * The analytics pie: no description or built-in legend (the screen shows its own legend), a hole
 * for the centre text.
 */
fun PieChart.style() {
    description.isEnabled = false
    legend.isEnabled = false
    holeRadius = 60f
}

/**
 * The analytics line chart: no description, built-in legend or right axis.
 */
fun LineChart.styleChart() {
    description.isEnabled = false
    legend.isEnabled = false
    axisRight.isEnabled = false
}

/**
 * A line in [color] without point circles or value labels, filled below with [fill].
 */
fun LineDataSet.styleDataSet(color: Int, fill: Drawable?): LineDataSet = apply {
    this.color = color
    lineWidth = 2f
    setDrawCircles(false)
    setDrawValues(false)
    setDrawFilled(fill != null)
    fillDrawable = fill
}
