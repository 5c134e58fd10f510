/*
 * Holds one avatar typeface, using Typeface.DEFAULT_BOLD if getFont returns null; install must run
 * first, or reading font throws on the uninitialized lateinit.
 */
package com.belbero.model

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat

object AvatarFont {

    private lateinit var typeface: Typeface

    fun install(context: Context) {
        typeface = ResourcesCompat.getFont(context, R.font.font_medium) ?: Typeface.DEFAULT_BOLD
    }

    val font: Typeface
        get() = typeface
}
