package app.res

import android.content.Context
import androidx.core.content.ContextCompat
import co.quateto.gap.R

object ColorUtils {
    /** The colour of resource [colorRes] in [context]'s theme. */
    fun getColor(colorRes: Int, context: Context): Int = ContextCompat.getColor(context, colorRes)
}

object Colors {
    val divider: Int = R.color.divider
}
