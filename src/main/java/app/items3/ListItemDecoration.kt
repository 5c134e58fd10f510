/*
 * Sizes and paints decorations for every RecyclerView child from the DecoratedItem stored in its
 * view tag. An item that is a DecorationHolder is handled here from its Decorations values in dp:
 * offsets, a section background under the child, and shadows and a divider over it. Any other item
 * supplies its own offsets and drawing. All children share one scratch Rect and one set of
 * drawables, which are re-bounded and recoloured for each child just before it is drawn.
 */
package app.items3

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.collection.ArrayMap
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class ListItemDecoration(context: Context, dividerColor: Int) : RecyclerView.ItemDecoration() {
    /**
     * Refilled by getDecoratedBoundsWithMargins for each child before use, so it holds the child
     * plus its margins and decoration offsets.
     */
    private val bounds = Rect()
    private val sectionBackground = ColorDrawable(Color.TRANSPARENT)
    private val density: Float = context.resources.displayMetrics.density
    /**
     * Both shadows fade from translucent black at the child's edge to transparent away from it.
     */
    private val topShadow: Drawable = GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        intArrayOf(0x0C000000, Color.TRANSPARENT)
    ).mutate()
    private val bottomShadow: Drawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0x24000000, Color.TRANSPARENT)
    ).mutate()
    private val divider = ColorDrawable(dividerColor).mutate() as ColorDrawable
    /**
     * Caches resolved colours by resource id, so ContextCompat.getColor runs once per resource.
     */
    private val colorCache = ArrayMap<Int, Int>()
    /**
     * One dp each, rounded; at density 2.75 that is 3 px.
     */
    private val bottomShadowHeight = toPixels(1)
    private val topShadowHeight = toPixels(1)
    /**
     * A colour resource of 0 means no background. The fill covers the decorated bounds, but
     * without backgroundColorIncludeOffsets the top and bottom offsets are cut back off, while the
     * left and right offsets stay inside. At density 2 with an 8 dp top offset the fill starts 16
     * px lower.
     */
    private fun drawSectionBackground(
        decorations: Decorations,
        parent: RecyclerView,
        child: View,
        canvas: Canvas
    ) {
        val color = decorations.backgroundColorRes
        if (color != 0) {
            parent.getDecoratedBoundsWithMargins(child, bounds)

            if (!decorations.backgroundColorIncludeOffsets) {
                bounds.bottom -= toPixels(decorations.bottomOffsetsDp)
                bounds.top += toPixels(decorations.topOffsetsDp)
            }

            val realColor = colorCache[color] ?: run {
                val value = ContextCompat.getColor(parent.context, color)
                colorCache[color] = value
                value

            }
            sectionBackground.color = realColor
            sectionBackground.bounds = bounds
            sectionBackground.draw(canvas)
        }
    }

    private fun drawShadows(
        decorations: Decorations,
        parent: RecyclerView,
        child: View,
        canvas: Canvas
    ) {
        // The top shadow sits just above the child and uses the child's own width; the bottom
        // shadow starts at the decorated bottom or at the child's bottom, as
        // bottomShadowRespectsOffsets chooses.
        parent.getDecoratedBoundsWithMargins(child, bounds)
        if (decorations.topShadow) {
            topShadow.setBounds(child.left, child.top - topShadowHeight, child.right, child.top)
            topShadow.draw(canvas)
        }
        if (decorations.bottomShadow) {
            bottomShadow.setBounds(
                if (decorations.bottomShadowRespectsOffsets) bounds.left else child.left,
                if (decorations.bottomShadowRespectsOffsets) bounds.bottom else child.bottom,
                if (decorations.bottomShadowRespectsOffsets) bounds.right else child.right,
                (if (decorations.bottomShadowRespectsOffsets) bounds.bottom else child.bottom) + bottomShadowHeight
            )
            bottomShadow.draw(canvas)
        }
        // The divider is 1 dp tall, inset by its left and right offsets. At density 2 with
        // bounds.bottom 200 and a 4 dp bottom offset, it spans 198 to 200 when
        // dividerRespectsOffsets is set and 190 to 192 when it is not, which puts it just above
        // the offset gap.
        if (decorations.divider) {
            divider.setBounds(
                bounds.left + toPixels(decorations.dividerLeftOffsetDp),
                bounds.bottom - toPixels(1) - if (decorations.dividerRespectsOffsets) 0 else toPixels(
                    decorations.bottomOffsetsDp
                ),
                bounds.right - toPixels(decorations.dividerRightOffsetDp),
                bounds.bottom - if (!decorations.dividerRespectsOffsets) toPixels(decorations.bottomOffsetsDp) else 0
            )
            divider.draw(canvas)
        }
    }

    /**
     * Every child needs a DecoratedItem tag under StringIds.decoratedItem; a missing tag makes the
     * cast throw.
     */
    private fun getDecoratedItem(view: View): DecoratedItem<*> = view.getTag(StringIds.decoratedItem) as DecoratedItem<*>

    /**
     * Zero maps straight to 0; other values are scaled and rounded, so 3 dp at density 1.5 gives 5
     * px.
     */
    private fun toPixels(dp: Int): Int = if (dp == 0) 0 else (density * dp).roundToInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val item = getDecoratedItem(view)
        if (item is DecorationHolder) {
            val decorations = item.decorations
            outRect.set(
                toPixels(decorations.leftOffsetsDp),
                toPixels(decorations.topOffsetsDp),
                toPixels(decorations.rightOffsetsDp),
                toPixels(decorations.bottomOffsetsDp)
            )
        } else {
            // Other items give their offsets as a ready pixel Rect.
            outRect.set(item.getOffsets())
        }

    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Nothing is drawn while the item animator is running.
        if (parent.itemAnimator?.isRunning == true) return

        // Backgrounds are painted here, before the children, so they lie under them; only attached
        // children are visited.
        for (itemIndex in 0 until parent.childCount) {
            val child = parent.getChildAt(itemIndex)
            val item = getDecoratedItem(child)
            if (item is DecorationHolder) {
                drawSectionBackground(item.decorations, parent, child, canvas)
            } else {
                item.drawBackground(parent, child, canvas)
            }
        }
    }

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.itemAnimator?.isRunning == true) return

        // These are painted after the children, so shadows and dividers lie on top of them.
        for (itemIndex in 0 until parent.childCount) {
            val child = parent.getChildAt(itemIndex)
            val item = getDecoratedItem(child)
            if (item is DecorationHolder) {
                drawShadows(item.decorations, parent, child, canvas)
            } else {
                item.drawDecorations(parent, child, canvas)
            }
        }
    }
}
