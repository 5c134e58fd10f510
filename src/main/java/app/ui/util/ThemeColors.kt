package app.ui.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * The colour that the context's theme gives the attribute [attrRes]; 0 (transparent) when the
 * theme does not set it.
 */
@ColorInt
fun resolveColor(@AttrRes attrRes: Int, context: Context): Int {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attrRes, value, true)) {
        return 0
    }
    return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
}
