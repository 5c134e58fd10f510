/*
 * Converts dp to pixels by display density, rounded to the nearest pixel.
 */
package app.util

import android.util.DisplayMetrics
import kotlin.math.roundToInt

fun dpToPx(dp: Int, metrics: DisplayMetrics): Int {
    return (metrics.density * dp).roundToInt()
}
