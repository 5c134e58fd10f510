/*
 * Base for images keyed by a URL whose subclasses build a placeholder drawable, dp(40) square by
 * default.
 */
package com.belbero.model

import android.content.Context
import android.graphics.drawable.Drawable

abstract class AbstractGlideImage(val url: String) {

    abstract fun placeholder(context: Context, width: Int = dp(40), height: Int = dp(40)): Drawable?
}
