/*
 * Glide image whose placeholder is a drawable resource, falling back to an empty color drawable
 * when the lookup returns null.
 */
package com.belbero.model

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

class ResourcePlaceholderGlideImage(url: String, private val placeholderRes: Int) :
    AbstractGlideImage(url) {

    override fun placeholder(context: Context, height: Int, width: Int): Drawable =
        context.getDrawable(placeholderRes) ?: ColorDrawable()

}
