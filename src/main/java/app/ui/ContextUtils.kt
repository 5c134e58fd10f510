package app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * The receiver is a color resource id. The result is the resolved ARGB value.
 */
fun Int.getColor(context: Context): Int = ContextCompat.getColor(context, this)

/**
 * Gets [ColorStateList] from color resource id.
 */
fun Int.getColorStateList(context: Context): ColorStateList =
    ColorStateList.valueOf(ContextCompat.getColor(context, this))

/**
 * Gets a tinted drawable.
 *
 * @receiver drawable resource id that should be tinted
 * @param tintRes color that the drawable will be filled with
 * @param mode [PorterDuff.Mode] to apply tint onto drawable
 */
fun Int.getTintedDrawable(
    context: Context,
    @ColorRes tintRes: Int = 0,
    mode: PorterDuff.Mode? = null
): Drawable? {
    // A resource id of 0 means no drawable, and null is returned. A tint of 0 skips tinting.
    return if (this != 0) {
        context.getDrawable(this)?.also {
            if (tintRes != 0) {
                it.setTint(tintRes.getColor(context))
            }
            if (mode != null) {
                it.setTintMode(mode)
            }
        }
    } else {
        null
    }
}

/**
 * Awaits a value from the flow.
 */
suspend fun <T> Flow<T>.awaitFirst(): T = first()

/**
 * @return Hashcode of an array
 */
fun hashCodeOf(vararg values: Any?): Int {
    // Empty input gives 0, not the 1 that the loop would produce.
    if (values.isEmpty()) return 0
    var result = 1
    for (element in values) {
        // Int overflow wraps silently. hashCodeOf(null) gives 31 * 1 + 0 = 31.
        result = 31 * result + (element?.hashCode() ?: 0)
    }
    return result
}

fun Context.isDarkTheme(): Boolean {
    // Only the night bits of uiMode are checked, so an undefined night mode counts as not dark.
    return (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}

/**
 * @return true if device's API >= 24
 */
fun isApi24(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}

/**
 * @return true if device's API >= 26
 */
fun isApi26(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}

/**
 * @return true if device's API >= 29
 */
fun isApi29(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

fun longHashCodeOf(vararg values: Any?): Long {
    if (values.isEmpty()) return 0
    var result = 1L
    for (element in values) {
        // Each element hash stays an Int. Only the accumulator is a Long, so two values give 961 +
        // 31 * h1 + h2.
        result = 31 * result + (element?.hashCode() ?: 0)
    }
    return result
}

// =========================
// Toast
// =========================

/**
 * Shows toast near the bottom with provided text.
 * Toast's text got from resources.
 */
fun Context.showToast(@StringRes textRes: Int) {
    showToast(getString(textRes))
}

fun Context.showToast(text: String?) {
    // Null text falls back to a fixed string, so a toast is always shown.
    val fixedText = text ?: "Неизвестная ошибка"
    Toast.makeText(this, fixedText, Toast.LENGTH_LONG).show()
}

/**
 * Java-style entry points for the helpers of this file: `ContextUtils.getColor(res, context)` is
 * `res.getColor(context)`.
 */
object ContextUtils {

    fun getColor(@ColorRes colorRes: Int, context: Context): Int = colorRes.getColor(context)

    /** The colour of a colour resource id, as [getColor]. */
    fun resolveColor(@ColorRes colorRes: Int, context: Context): Int = colorRes.getColor(context)

    fun getColorStateList(@ColorRes colorRes: Int, context: Context): ColorStateList =
        colorRes.getColorStateList(context)

    fun getTintedDrawable(
        drawableRes: Int,
        context: Context,
        @ColorRes tintRes: Int = 0,
        mode: PorterDuff.Mode? = null
    ): Drawable? = drawableRes.getTintedDrawable(context, tintRes, mode)

    suspend fun <T> awaitFirst(flow: Flow<T>): T = flow.awaitFirst()

    fun hashCodeOf(vararg values: Any?): Int = app.ui.hashCodeOf(*values)

    /** The same as [hashCodeOf]. */
    fun hashOf(vararg values: Any?): Int = app.ui.hashCodeOf(*values)

    fun longHashCodeOf(vararg values: Any?): Long = app.ui.longHashCodeOf(*values)

    /** The same as [longHashCodeOf]. */
    fun hashCodeLong(vararg values: Any?): Long = app.ui.longHashCodeOf(*values)

    fun isDarkTheme(context: Context): Boolean = context.isDarkTheme()
}

/** The long hash of one value, as an item id (see [longHashCodeOf]). */
fun Any?.hashCodeLong(): Long = longHashCodeOf(this)

/** The hash of one value (see [hashCodeOf]). */
fun Any?.hashCodeInt(): Int = hashCodeOf(this)
