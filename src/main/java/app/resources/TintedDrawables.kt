package app.resources

import android.content.Context
import android.graphics.drawable.Drawable
import app.ui.drawable.tintedDrawable

/**
 * This drawable resource tinted with colour resource [colorRes]; null when it cannot be loaded.
 */
fun Int.tintedDrawable(context: Context, colorRes: Int): Drawable? = tintedDrawable(this, context, colorRes)
