/*
 * Draws a horizontal bar split into colored segments, with each segment's width set by its
 * fraction of the view width. Setting data keeps one Paint per entry, in entry order, and colors
 * each Paint from its entry. Then onDraw lays the non-zero segments out from left to right and
 * rounds only the outer ends of the first and last ones. Color backgrounds are replaced by a
 * rounded PaintDrawable whose corner radius onLayout keeps at half the height.
 */
package com.belbero.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.AttributeSet
import android.view.View

class HorizontalDistributionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    class SegmentData(val entries: List<Segment>) {
        class Segment(
            val fraction: Float,
            val color: Int
        )
    }

    /**
     * Paints line up with data.entries by index. Only the data setter resizes or recolors them.
     */
    private val segmentPaints = mutableListOf<Paint>()
    private val path = Path()
    private val bounds = RectF()

    var data: SegmentData? = null
        set(value) {
            field = value
            // A null value is stored, but the paints are left as they are. onDraw then returns
            // before drawing anything.
            value ?: return
            if (segmentPaints.size > value.entries.size) {
                // The start index works out to the new entry count. With 5 paints and 3 entries,
                // subList(3, 5) is cleared, leaving 3 paints.
                segmentPaints.subList(
                    segmentPaints.size
                        - (segmentPaints.size - value.entries.size),
                    segmentPaints.size
                ).clear()
            } else if (segmentPaints.size < value.entries.size) {
                segmentPaints.addAll(
                    Array(
                        value.entries.size - segmentPaints.size
                    ) {
                        Paint().apply {
                            isAntiAlias = true
                            style = Paint.Style.FILL
                        }
                    }
                )
            }
            value.entries.forEachIndexed { index, segment ->
                segmentPaints[index]
                    .color = segment.color
            }
            // invalidate schedules a redraw with the new colors and fractions.
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val width1 = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        val data = this.data ?: return
        var offset = 0F
        // Zero-width segments are skipped, so the rounded ends fall on the first and last visible
        // segments. A lone visible segment is both first and last and gets all four corners
        // rounded.
        val entries = data.entries.filter { it.fraction != 0F }
        entries.forEachIndexed { index, segment ->
            val first = 0 == index
            val last = entries.size - 1 == index
            val left = offset
            // For example, a width of 200 with fractions 0.25 and 0.75 gives the spans 0 to 50 and
            // 50 to 200.
            val width = width1.times(segment.fraction)
            bounds.set(left, 0F, left + width, height)
            // The corner radius is half the height, which makes the ends of the bar fully round.
            path.addRoundRect(bounds, buildCornerRadii(
                first,
                last,
                height / 2
            ), Path.Direction.CW)
            // indexOf maps the filtered segment back to its original position to pick its Paint.
            // Segment is not a data class, so the lookup matches by identity.
            canvas.drawPath(path, segmentPaints[data.entries.indexOf(segment)])
            // The path is reset after each draw, or the next segment would redraw every earlier
            // shape in its own color.
            path.reset()
            offset += width
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // When the bounds change, the background's radius is reset to half the new height. It may
        // have been set while measuredHeight was still 0.
        if (changed) {
            (background as? PaintDrawable)
                ?.setCornerRadius(
                    measuredHeight / 2f
                )
        }
    }

    override fun setBackground(background: Drawable?) {
        // A null background is ignored. Only a ColorDrawable is applied, rebuilt as a rounded
        // PaintDrawable of the same color.
        background ?: return
        (background as? ColorDrawable)?.let { drawable ->
            super.setBackground(
                PaintDrawable(drawable.color).apply {
                    setShape(RectShape())
                    setCornerRadius(measuredHeight / 2f)
                }
            )
        }
    }

    override fun setBackgroundColor(color: Int) {
        // The color goes through the same rounded PaintDrawable that setBackground builds.
        super.setBackground(
            PaintDrawable(color).apply {
                setShape(RectShape())
                setCornerRadius(measuredHeight / 2f)
            }
        )
    }

    // Radii pairs in order: top-left, top-right, bottom-right, bottom-left
    private fun buildCornerRadii(
        first: Boolean,
        last: Boolean,
        radius: Float
    ) = floatArrayOf(
        if (first) radius else 0F,
        if (first) radius else 0F,
        if (last) radius else 0F,
        if (last) radius else 0F,
        if (last) radius else 0F,
        if (last) radius else 0F,
        if (first) radius else 0F,
        if (first) radius else 0F
    )
}
