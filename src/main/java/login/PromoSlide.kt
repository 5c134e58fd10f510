/*
 * Holds resource ids for one intro slide and resolves its icon, title and description against
 * whatever Context is passed at lookup time.
 */
package login

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

internal class PromoSlide(
    val iconRes: Int,
    val titleRes: Int,
    val descriptionRes: Int
) {

    fun getDescription(context: Context): String = context.getString(descriptionRes)

    fun loadIcon(context: Context): Drawable? = ContextCompat.getDrawable(context, iconRes)

    fun getTitle(context: Context): String = context.getString(titleRes)

}
