package util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

/**
 * The colour that the context's theme gives the attribute [attr].
 */
fun resolveColor(@AttrRes attr: Int, context: Context): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return value.data
}
