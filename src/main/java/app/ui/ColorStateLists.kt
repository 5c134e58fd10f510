package app.ui

import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat

/**
 * The colour state list of this colour resource id, resolved with [context]'s theme.
 */
fun Int.colorStateList(context: Context): ColorStateList? = ContextCompat.getColorStateList(context, this)
