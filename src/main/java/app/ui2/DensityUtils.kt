/*
 * Converts a dp count to pixels as a Float; the context must be non-null.
 */
package app.ui2

import android.content.Context

object DensityUtils {
    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Float {
        return app.ui.dpToPx(dp, context!!.resources).toFloat()
    }
}
