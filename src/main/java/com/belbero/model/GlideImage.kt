/*
 * Glide image whose placeholder draws its stored letters over its avatar color at the requested
 * size; updateUrl builds a new instance that keeps both.
 */
package com.belbero.model

import android.content.Context

class GlideImage constructor(
    url: String,
    private val letters: String,
    private val avatarColor: AvatarColor
) : AbstractGlideImage(url) {


    fun updateUrl(newUrl: String): GlideImage = GlideImage(newUrl, letters, avatarColor)

    override fun placeholder(context: Context, width: Int, height: Int): LetterDrawable =
        LetterDrawable(
            context = context,
            letters = letters,
            color = avatarColor,
            height = height,
            width = width
        )

}
