/*
 * Draws letters centered in white over a gradient drawable looked up from an avatar color, 40 dp
 * square by default. Each draw call stretches the gradient to the current bounds and sizes the
 * text from the bounds height. setColor and setLetters replace that state and request a redraw.
 */
package com.belbero.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

class LetterDrawable(
    context: Context,
    letters: String = "",
    color: AvatarColor = AvatarColor.DEFAULT,
    private val height: Int = dp(40),
    private val width: Int = dp(40)
) : Drawable() {

    private var letters: String = letters

    /**
     * Holds the application context, which setColor later uses to load a new gradient.
     */
    private val context = context.applicationContext

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.color = Color.WHITE
        it.textAlign = Paint.Align.CENTER
        it.typeface = AvatarFont.font
    }

    private val boundsF = RectF()
    private var colorDrawable: Drawable? =
        ContextCompat.getDrawable(context, color.gradient)

    override fun draw(canvas: Canvas) {
        boundsF.set(bounds)
        // Text size follows the bounds, so bounds 46 px tall give 20 px text.
        textPaint.textSize = boundsF.height() / 2.3f
        colorDrawable?.run {
            bounds = this@LetterDrawable.bounds
            draw(canvas)
        }
        // Ascent is negative, so subtracting half of ascent plus descent lowers the baseline to
        // center the glyphs; an ascent of -14 and descent of 4 put it 5 px below center.
        canvas.drawText(
            letters,
            boundsF.centerX(),
            boundsF.centerY() - textPaint.ascent() / 2 - textPaint.descent() / 2,
            textPaint
        )
    }

    override fun getIntrinsicHeight() = height

    override fun getIntrinsicWidth() = width

    /**
     * Only the letters fade; the gradient drawable's alpha is left unchanged.
     */
    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // no-op
    }

    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.UNKNOWN

    fun setColor(color: AvatarColor) {
        colorDrawable =
            ContextCompat.getDrawable(context, color.gradient)
        invalidateSelf()
    }

    fun setLetters(newLetters: String) {
        letters = newLetters
        invalidateSelf()
    }
}
