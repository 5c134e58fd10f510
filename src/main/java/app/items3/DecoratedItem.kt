/*
 * Gives list items per-item decoration settings: top and bottom shadows, a divider, a background
 * colour, spacing offsets and rounded background corners, all set by chained builder calls that
 * return the item. A single ItemDecoration reads the item stored in each child view's tag. It
 * takes the spacing from the item's offsets, paints backgrounds under the children in onDraw, and
 * paints shadows and dividers over them in onDrawOver. The companion object holds state shared by
 * every item: the shadow, divider and background drawables, one scratch Rect and the id counter.
 * copyFrom and hasSameContent copy and compare the same set of settings, or only the Decorations
 * when both items are DecorationHolder.
 */
package app.items3

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.atomic.AtomicLong

import com.mikepenz.fastadapter.items.AbstractItem

abstract class DecoratedItem<VH : RecyclerView.ViewHolder> : AbstractItem<VH>() {
    private var topShadow: Boolean = false

    private var bottomShadow: Boolean = false

    private var divider: Boolean = false

    private var dividerRespectsOffsets: Boolean = false

    private var bottomShadowRespectsOffsets: Boolean = false

    /**
     * Holds a colour resource id rather than a colour; 0 means no background, and drawBackground
     * resolves it against the RecyclerView's context at draw time.
     */
    private var backgroundColor: Int = 0

    private var backgroundIncludeOffsets: Boolean = true

    /**
     * leftOffset and rightOffset are pixel insets used only by the divider; they are not part of
     * the Rect that getOffsets returns.
     */
    private var leftOffset: Int = 0

    private var rightOffset: Int = 0

    /**
     * Pixel spacing around the item. ItemDecorator copies it into outRect, and drawBackground and
     * the divider subtract its top and bottom.
     */
    private var offsets: Rect = Rect()

    /**
     * -1 means no id yet; the identifier getter replaces it on first read.
     */
    private var itemId: Long = -1

    companion object {
        /**
         * One counter for every DecoratedItem subclass in the process; incrementAndGet makes the
         * first generated id 1.
         */
        private val idCounter = AtomicLong(0)

        /**
         * Each shadow and divider drawable is a single instance shared by all items; draw code
         * sets its bounds immediately before every draw.
         */
        private val topShadowDrawable: Drawable = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(Color.argb(12, 0, 0, 0), 0)
        ).mutate()

        private val bottomShadowDrawable: Drawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(36, 0, 0, 0), 0)
        ).mutate()

        /**
         * Because this one drawable serves every item, setDividerColor recolours the divider of
         * all items at once.
         */
        private val dividerDrawable: ColorDrawable = ColorDrawable(Color.parseColor("#ebebeb")).mutate() as ColorDrawable

        private val backgroundDrawable = ColorDrawable(Color.TRANSPARENT)

        /**
         * System display density, read once when the companion is initialised.
         */
        private val density = Resources.getSystem().displayMetrics.density

        /**
         * Rounds density × dp, so at density 2.625 one dp gives 3 px; 0 dp skips the
         * multiplication and gives 0.
         */
        protected fun dpToPx(dp: Int) = if (dp == 0) 0 else Math.round(density * dp)

        private val bottomShadowHeight = dpToPx(1)

        private val topShadowHeight = dpToPx(1)

        /**
         * Scratch rect reused by every draw call; each call overwrites it first, so nothing in it
         * carries over between items.
         */
        private val tempRect = Rect()

        private val dividerHeight = dpToPx(1)

        fun createItemDecoration(): RecyclerView.ItemDecoration {
            return ItemDecorator()
        }

        fun setDividerColor(@ColorInt color: Int) {
            dividerDrawable.color = color
        }
    }

    /**
     * Reading identifier on either item can generate and store a new id if it had none.
     */
    open fun hasSameId(other: DecoratedItem<*>): Boolean {
        return identifier == other.identifier
    }

    open fun isSameObject(other: DecoratedItem<*>): Boolean {
        return this == other
    }

    /**
     * @param colorRes background color.
     */
    fun backgroundColor(@ColorRes colorRes: Int, includeOffsets: Boolean = true): DecoratedItem<VH> {
        this.backgroundColor = colorRes
        this.backgroundIncludeOffsets = includeOffsets
        return this
    }

    /**
     * @param dp dp count.
     */
    /**
     * Whether the background also covers the item's offsets.
     */
    fun setBackgroundIncludeOffsets(include: Boolean = true): DecoratedItem<VH> {
        backgroundIncludeOffsets = include
        return this
    }

    fun setBottomOffset(dp: Int): DecoratedItem<VH> {
        this.offsets.bottom = dpToPx(dp)
        return this
    }

    fun bottomShadow(show: Boolean = true): DecoratedItem<VH> {
        this.bottomShadow = show
        return this
    }

    fun bottomShadowRespectsOffsets(show: Boolean = true): DecoratedItem<VH> {
        this.bottomShadowRespectsOffsets = show
        return this
    }

    /**
     * Does not copy the id. The offsets are copied into this item's own Rect, so the two items
     * never share one Rect.
     */
    fun copyFrom(decoratedItem: DecoratedItem<*>): DecoratedItem<VH> {
        // When both items are DecorationHolder, only their Decorations are copied and none of the
        // fields below are touched.
        if (decoratedItem is DecorationHolder && this is DecorationHolder) {
            this.decorations = decoratedItem.decorations
            return this
        }
        this.topShadow = decoratedItem.topShadow
        this.bottomShadow = decoratedItem.bottomShadow
        this.divider = decoratedItem.divider
        this.dividerRespectsOffsets = decoratedItem.dividerRespectsOffsets
        this.bottomShadowRespectsOffsets = decoratedItem.bottomShadowRespectsOffsets
        this.leftOffset = decoratedItem.leftOffset
        this.rightOffset = decoratedItem.rightOffset
        this.offsets.set(decoratedItem.offsets)
        this.backgroundColor = decoratedItem.backgroundColor
        this.backgroundIncludeOffsets = decoratedItem.backgroundIncludeOffsets
        this.roundedTop = decoratedItem.roundedTop
        this.roundedBottom = decoratedItem.roundedBottom
        return this
    }

    /**
     * @param show true to show and false to hide.
     */
    fun divider(show: Boolean = true): DecoratedItem<VH> {
        divider = show
        return this
    }

    /**
     * The name most list builders use for [divider].
     */
    fun setDivider(show: Boolean = true): DecoratedItem<VH> = divider(show)

    /**
     * The style of a tappable row: a divider under it, which callers indent with [setLeftOffset].
     */
    fun withSelectable(): DecoratedItem<VH> = divider(true)

    /**
     * A line across the whole width under the item, closing a group.
     */
    fun withBottomLine(): DecoratedItem<VH> = bottomShadow(true)

    /**
     * @param dp dp count.
     */
    fun setLeftOffset(dp: Int): DecoratedItem<VH> {
        leftOffset = dpToPx(dp)
        return this
    }

    /**
     * @param dp dp count.
     */
    fun setRightOffset(dp: Int): DecoratedItem<VH> {
        rightOffset = dpToPx(dp)
        return this
    }

    /**
     * Example: decorated bounds 0..200 with top offset 10 and bottom offset 16; with
     * includeOffsets false the background covers 10..184, while left and right are never shrunk.
     */
    fun drawBackground(parent: RecyclerView, itemView: View, c: Canvas) {
        if (backgroundColor != 0) {
            val tempRect = tempRect
            parent.getDecoratedBoundsWithMargins(itemView, tempRect)
            if (!this.backgroundIncludeOffsets) {
                tempRect.bottom -= offsets.bottom
                tempRect.top += offsets.top
            }
            val backgroundDrawable = backgroundDrawable
            val backgroundColor = ContextCompat.getColor(parent.context, this.backgroundColor)
            // The shared backgroundDrawable takes the colour even when the rounded path is chosen
            // below.
            backgroundDrawable.color = backgroundColor
            // Rounded corners use a new GradientDrawable built per draw; otherwise the shared
            // ColorDrawable is drawn.
            val drawable = if (roundedTop || roundedBottom) roundedBackground(backgroundColor) else backgroundDrawable
            drawable.bounds = tempRect
            drawable.draw(c)
        }
    }

    fun drawDecorations(parent: RecyclerView, itemView: View, c: Canvas) {
        val tempRect = tempRect
        parent.getDecoratedBoundsWithMargins(itemView, tempRect)
        // Uses the view's own edges, not the decorated rect, so the shadow sits directly above the
        // view, inside any top offset.
        if (topShadow) {
            val drawable = topShadowDrawable
            drawable.setBounds(
                itemView.left,
                itemView.top - topShadowHeight,
                itemView.right,
                itemView.top
            )
            drawable.draw(c)
        }
        // The shadow extends bottomShadowHeight past the chosen edge and is drawn in onDrawOver,
        // so it paints over whatever lies below.
        if (bottomShadow) {
            val drawable = bottomShadowDrawable
            // Starts at the bottom of the decorated bounds when offsets are respected, otherwise at the
            // view's own bottom.
            drawable.setBounds(
                if (bottomShadowRespectsOffsets) tempRect.left else itemView.left,
                if (bottomShadowRespectsOffsets) tempRect.bottom else itemView.bottom,
                if (bottomShadowRespectsOffsets) tempRect.right else itemView.right,
                if (bottomShadowRespectsOffsets) tempRect.bottom + bottomShadowHeight else itemView.bottom + bottomShadowHeight
            )
            drawable.draw(c)
        }
        // Example at density 2 with setBottomOffset(8): offsets.bottom is 16 and dividerHeight is
        // 2. With a decorated bottom of 200 the divider spans 182..184, or 198..200 when
        // dividerRespectsOffsets is set.
        if (divider) {
            val drawable = dividerDrawable
            // Horizontal insets come from leftOffset and rightOffset, measured from the decorated
            // bounds, which include left and right offsets.
            val left = tempRect.left + leftOffset
            val top = tempRect.bottom - dividerHeight - if (dividerRespectsOffsets) 0 else offsets.bottom
            val right = tempRect.right - rightOffset
            val bottom = tempRect.bottom - if (dividerRespectsOffsets) 0 else offsets.bottom
            drawable.setBounds(left, top, right, bottom)
            drawable.draw(c)
        }
    }

    // The id is generated lazily on first access unless one was set.
    override var identifier: Long
        get() {
            // -1 marks an unset id, so setting -1 makes the next read generate a fresh one.
            if (itemId == -1L) {
                itemId = generateId()
            }
            return itemId
        }
        set(id) {
            itemId = id
        }

    /**
     * Returns the live Rect, so changing it changes the item's spacing on the next layout.
     */
    fun getOffsets(): Rect {
        return offsets
    }

    /**
     * Checks the same fields that copyFrom copies; a new setting has to be added to both, or
     * copied items can compare as different or changed items as equal.
     */
    fun hasSameContent(decoratedItem: DecoratedItem<*>): Boolean {
        if (decoratedItem is DecorationHolder && this is DecorationHolder) {
            return decoratedItem.decorations == this.decorations
        }
        if (topShadow != decoratedItem.topShadow) {
            return false
        }
        if (bottomShadow != decoratedItem.bottomShadow) {
            return false
        }
        if (divider != decoratedItem.divider) {
            return false
        }
        if (dividerRespectsOffsets != decoratedItem.dividerRespectsOffsets) {
            return false
        }
        if (bottomShadowRespectsOffsets != decoratedItem.bottomShadowRespectsOffsets) {
            return false
        }
        if (leftOffset != decoratedItem.leftOffset) {
            return false
        }
        if (rightOffset != decoratedItem.rightOffset) {
            return false
        }
        // Rect equality compares all four sides.
        if (offsets != decoratedItem.offsets) {
            return false
        }
        if (backgroundColor != decoratedItem.backgroundColor) {
            return false
        }
        if (backgroundIncludeOffsets != decoratedItem.backgroundIncludeOffsets) {
            return false
        }
        if (roundedTop != decoratedItem.roundedTop || roundedBottom != decoratedItem.roundedBottom) {
            return false
        }
        return true
    }

    /**
     * @param dp dp count.
     */
    fun setTopOffset(dp: Int): DecoratedItem<VH> {
        this.offsets.top = dpToPx(dp)
        return this
    }

    /**
     * @param show true to show and false to hide.
     */
    fun topShadow(show: Boolean = true): DecoratedItem<VH> {
        this.topShadow = show
        return this
    }

    /**
     * Subclasses may override this; the default draws from the process-wide counter.
     */
    protected open fun generateId(): Long {
        return idCounter.incrementAndGet()
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    open fun getChangePayload(itemToBind: DecoratedItem<*>): Any? {
        return null
    }

    /**
     * Every attached child must carry its DecoratedItem under the StringIds.decoratedItem tag
     * before layout and drawing.
     */
    private class ItemDecorator : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // The cast throws if the tag is missing or holds something that is not a
            // DecoratedItem.
            val decoratedItem = view.getTag(StringIds.decoratedItem) as DecoratedItem<*>
            outRect.set(decoratedItem.getOffsets())
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val itemAnimator = parent.itemAnimator
            // Nothing is drawn in this pass while the animator is running.
            if (itemAnimator != null && itemAnimator.isRunning) {
                return
            }
            // Backgrounds are drawn in this pass and decorations in onDrawOver, each once for every
            // attached child.
            for (i in 0 until parent.childCount) {
                val itemView = parent.getChildAt(i)
                val decoratedItem = itemView.getTag(StringIds.decoratedItem) as DecoratedItem<*>
                decoratedItem.drawBackground(parent, itemView, c)
            }
        }

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val itemAnimator = parent.itemAnimator
            // Same rule as onDraw: shadows and dividers are not drawn while the item animator
            // runs.
            if (itemAnimator != null && itemAnimator.isRunning) {
                return
            }
            for (i in 0 until parent.childCount) {
                val itemView = parent.getChildAt(i)
                val decoratedItem = itemView.getTag(StringIds.decoratedItem) as DecoratedItem<*>
                // Runs after the children are drawn, so shadows and dividers land on top of item
                // content.
                decoratedItem.drawDecorations(parent, itemView, c)
            }
        }
    }

    /**
     * The divider and the bottom shadow are drawn inside the item's offsets rather than below them.
     */
    fun respectOffsets(): DecoratedItem<VH> {
        // Sets both flags together; the separate builder methods can set them one at a time.
        this.dividerRespectsOffsets = true
        this.bottomShadowRespectsOffsets = true
        return this
    }

    private var roundedTop: Boolean = false

    private var roundedBottom: Boolean = false

    /**
     * Rounds the top corners of the background.
     */
    fun roundTop(): DecoratedItem<VH> {
        this.roundedTop = true
        return this
    }

    /**
     * Rounds the bottom corners of the background.
     */
    fun roundBottom(): DecoratedItem<VH> {
        this.roundedBottom = true
        return this
    }

    private fun roundedBackground(@ColorInt color: Int): Drawable {
        // 8 dp radius, for example 16 px at density 2; a side that is not rounded gets radius 0.
        val top = if (roundedTop) dpToPx(8).toFloat() else 0f
        val bottom = if (roundedBottom) dpToPx(8).toFloat() else 0f
        return GradientDrawable().apply {
            setColor(color)
            // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so
            // the first four values round the top and the last four round the bottom.
            cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
        }
    }

    fun setBackgroundColor(@ColorRes colorRes: Int, includeOffsets: Boolean = true): DecoratedItem<VH> =
        backgroundColor(colorRes, includeOffsets)

    fun setBottomShadow(show: Boolean = true): DecoratedItem<VH> = bottomShadow(show)

    fun withBottomShadow(show: Boolean = true): DecoratedItem<VH> = bottomShadow(show)

    fun withDivider(show: Boolean = true): DecoratedItem<VH> = divider(show)

    fun applyOffsets(): DecoratedItem<VH> = respectOffsets()

    /**
     * The row decoration of a card's rows: a divider under the row.
     */
    fun decorate(): DecoratedItem<VH> = divider(true)

    /**
     * Closes the card under the row with the bottom shadow.
     */
    fun decorateBottom(): DecoratedItem<VH> = bottomShadow(true)
}
