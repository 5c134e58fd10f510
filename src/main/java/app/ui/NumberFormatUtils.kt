package app.ui

import android.content.Context
import android.content.res.Resources
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * @param resources [Resources] to take density from
 * @return converts dp value to pixels.
 */
inline fun Float.dpToPx(resources: Resources): Int =
    (this * resources.displayMetrics.density).toInt()

/**
 * @return converts dp value to pixels, keeping the fraction (for stroke widths).
 */
inline fun Float.dpFloatToPx(resources: Resources): Float =
    this * resources.displayMetrics.density

/**
 * @return converts dp value to pixels.
 */
inline fun dpToPx(dp: Int, resources: Resources = Resources.getSystem()): Int =
    (dp * resources.displayMetrics.density).toInt()

/**
 * The extension form of [dpToPx], e.g. `16.dpToPx(resources)`.
 */
@JvmName("intDpToPx")
inline fun Int.dpToPx(resources: Resources = Resources.getSystem()): Int = app.ui.dpToPx(this, resources)

/**
 * Formats decimal numbers
 */
fun Double.formatDecimal(): String {
    // Going through toString keeps the decimal digits, so 2.675 rounds to 2.68 rather than to its
    // binary value.
    val parts = BigDecimal(toString()).setScale(2, RoundingMode.HALF_UP).toPlainString()
        .split(".")
    // Only an all-zero fraction is dropped: 3.0 gives "3", while 1.5 gives "1.50".
    return if (parts.last().all { it == '0' }) parts.first() else parts.joinToString(".")
}

/**
 * Formats file size
 */
fun Long.formatFileSize(context: Context): String {
    var res = this.toFloat()
    var i = 0
    // This loop uses a strict >, so exactly 1024 stays in the smaller unit. i indexes
    // file_size_units.
    while (res > 1024) {
        res /= 1024
        i++
    }
    val floor = res.toInt()
    val ceil = ((res - floor) * 100).toInt()

    // The fraction is truncated and shown from the third unit up. For example, 1.5 MiB gives
    // "1.50" and 1536 bytes gives "1".
    val fractional = if (ceil > 0 && i > 1) ".${ceil.toString().padStart(2, '0')}" else ""

    return "$floor$fractional ${context.resources.getStringArray(ArrayResources.file_size_units)[i]}"
}

/**
 * Java-style entry points for the helpers of this file.
 */
object NumberFormatUtils {

    fun dpToPx(dp: Int, resources: Resources = Resources.getSystem()): Int = app.ui.dpToPx(dp, resources)

    fun formatDecimal(value: Double): String = value.formatDecimal()

    fun formatFileSize(size: Long, context: Context): String = size.formatFileSize(context)
}
