/*
 * A horizontal, non-reversed LinearLayoutManager that shrinks and fades each child by its distance
 * from the center. It reapplies the effect after each completed layout and after each horizontal
 * scroll. Callers can toggle a flag that blocks horizontal scrolling.
 */
package co.quateto.gallery.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class GalleryLayoutManager(
    context: Context,
    private val falloffDistance: Float = 1.5f,
    private val maxScaleReduction: Float = 0.5f
) : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {

    private var scrollLocked = false

    // Shrinks and fades children in proportion to their distance from the horizontal center
    private fun applyScaleEffect() {
        val mid = width / 2f
        // d1 is the distance at which the reduction reaches its maximum. For width 1000, mid is
        // 500 and d1 is 750. A child centered at 875 is 375 away, so the ratio is 0.5 and scale is
        // 1 - 0.5 * 0.5 = 0.75. Any child 750 or more away is capped at 0.5.
        val d1 = falloffDistance * mid

        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val childMid = (child.left + child.right) / 2f
            val distance = abs(childMid - mid)
            val scale = 1f - maxScaleReduction * (distance / d1).coerceAtMost(1f)
            child.scaleX = scale
            child.scaleY = scale
            child.alpha = scale
        }
    }

    fun lockScrolling() {
        scrollLocked = true
    }

    fun unlockScrolling() {
        scrollLocked = false
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        applyScaleEffect()
    }

    override fun canScrollHorizontally(): Boolean {
        // While locked, this reports false, so the RecyclerView does not scroll horizontally until
        // unlockScrolling is called.
        return !scrollLocked && super.canScrollHorizontally()
    }

    override fun scrollHorizontallyBy(
        dx: Int,
        recycler: RecyclerView.Recycler?,
        state: RecyclerView.State?
    ): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)

        // The constructor sets HORIZONTAL, but the orientation can still be changed later. In that
        // case this scroll path skips the effect.
        if (orientation == RecyclerView.HORIZONTAL) {
            applyScaleEffect()
        }

        return scrolled
    }

    /** The position of the first page shown, or RecyclerView.NO_POSITION. */
    fun firstVisiblePosition() = findFirstVisibleItemPosition()
}
