/*
 * Draws a rounded-rectangle border with an optional rectangular gap erased from its stroke.
 * setBounds fixes the stroke rectangle, setCutoutBounds places the gap, and draw paints the stroke
 * and then erases the gap with a DST_OUT paint. The drawing happens inside a separate layer so
 * that the erase clears only the border's own pixels, not whatever lies underneath the drawable.
 */
package app.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View

class CutoutBorderDrawable : Drawable() {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val strokeBounds = RectF()

    // Clears the cutout area out of the stroke
    private val cutoutPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        color = Color.WHITE
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }

    private val cutoutBounds = RectF()

    private var topInset = 0f
    private var bottomInset = 0f

    init {
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth
    }

    var strokeColor: Int
        get() = strokePaint.color

        set(value) {
            strokePaint.color = value
            invalidateSelf()
        }

    var cornerRadius = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    var strokeWidth: Float
        get() = strokePaint.strokeWidth

        set(value) {
            strokePaint.strokeWidth = value
            invalidateSelf()
        }

    /**
     * Holds the count returned by saveLayer so that the matching restoreToCount in withLayer
     * unwinds exactly the layer saved for this draw.
     */
    private var canvasSaveCount = 0

    // A View callback gets a hardware layer; otherwise an offscreen layer is saved so DST_OUT only clears the stroke
    private fun withLayer(canvas: Canvas, drawBlock: () -> Unit) {
        // The callback is checked before and after drawing; with no callback at all, a canvas
        // layer is saved.
        if (!callback.isViewCallback) {
            saveLayer(canvas)
        } else {
            (callback as? View)?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }

        drawBlock()

        if (!callback.isViewCallback) {
            canvas.restoreToCount(canvasSaveCount)
        }
    }

    private fun saveLayer(canvas: Canvas) {
        // API 21 and later use the flagless saveLayer, while older versions need ALL_SAVE_FLAG; in
        // both cases the layer spans the whole canvas.
        canvasSaveCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.saveLayer(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), null)
        } else {
            @Suppress("DEPRECATION")
            canvas.saveLayer(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
        }
    }

    override fun draw(canvas: Canvas) {
        withLayer(canvas) {
            canvas.drawRoundRect(strokeBounds, cornerRadius, cornerRadius, strokePaint)
            // Order matters: the cutout must be drawn after the stroke, or DST_OUT would have
            // nothing to erase.
            canvas.drawRect(cutoutBounds, cutoutPaint)
        }
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        // The stroke rectangle is pulled in by the full stroke width on every side, plus the
        // vertical insets; e.g. bounds 0,0,100,50 with width 4 give 4,4,96,46. A later strokeWidth
        // change is not reflected here until setBounds runs again.
        val width = strokeWidth
        strokeBounds.set(
            left + width,
            top + width + topInset,
            right - width,
            bottom - width - bottomInset
        )
    }

    fun setCutoutBounds(visible: Boolean, left: Float, width: Float, height: Float) {
        if (visible) {
            // The gap always starts at y 0 in the drawable's own coordinates and extends down to
            // height; e.g. left 10, width 30, height 8 give 10,0,40,8.
            cutoutBounds.set(left, 0f, width + left, height)
        } else {
            // An empty rectangle erases nothing, so the full border shows.
            cutoutBounds.setEmpty()
        }
        invalidateSelf()
    }

    override fun setAlpha(alpha: Int) {
        // no-op
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // no-op
    }

    override fun getOpacity(): Int {
        return PixelFormat.UNKNOWN
    }

    /**
     * True only when the callback is a View, which decides between a hardware View layer and a
     * saved canvas layer.
     */
    private val Drawable.Callback?.isViewCallback: Boolean
        get() = this is View

}
