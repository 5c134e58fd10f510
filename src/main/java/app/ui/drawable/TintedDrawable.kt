/*
 * Loads a drawable resource and tints it with a colour resource, giving null when no drawable
 * loads.
 */
package app.ui.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/** The drawable [drawableRes], tinted with the colour resource [colorRes]. */
fun tintedDrawable(drawableRes: Int, context: Context, colorRes: Int): Drawable? =
    ContextCompat.getDrawable(context, drawableRes)?.mutate()?.also {
        // The tint lands on the mutated drawable, so other drawables from the same resource keep
        // their colour.
        DrawableCompat.setTint(it, ContextCompat.getColor(context, colorRes))
    }
