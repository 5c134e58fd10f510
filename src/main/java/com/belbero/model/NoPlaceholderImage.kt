/*
 * Glide image whose placeholder is a fully transparent drawable, whatever size is requested.
 */
package com.belbero.model

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

class NoPlaceholderImage(url: String) : AbstractGlideImage(url) {

    override fun placeholder(context: Context, height: Int, width: Int): Drawable = ColorDrawable(Color.TRANSPARENT)

}
