package app.ui2

import android.content.Context
import android.util.TypedValue

object DensityUtils {
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Float {
        // Null context throws; at density 2.0, 10 dp yields 20.0 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context!!.resources.displayMetrics
        )
    }
}
