/*
 * Converts dp to whole pixels by density, truncating the result; 40 dp at density 2.75 gives 110.
 */
@file:JvmName("GlideImageKt")

package com.belbero.model

import android.content.res.Resources

fun dp(dp: Int, resources: Resources = Resources.getSystem()) =
    (dp * resources.displayMetrics.density).toInt()
