/*
 * Lets a list item supply the text of a scroll hint.
 */
package scroll.hint

import android.content.Context

interface LabelProvider {
    fun resolveLabel(context: Context): String
}
