/*
 * Smoothly scrolls a RecyclerView so the target item, or a span ending at a later item of its
 * group, lands centered in the padded viewport. When the scroll stops, it completes a deferred so
 * a coroutine can await the scroll.
 */
package app.carousel

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearSmoothScroller
import kotlinx.coroutines.CompletableDeferred

class CenteredSmoothScroller(
    context: Context,
    private val groupSize: Int,
    private val deferred: CompletableDeferred<Unit>
) : LinearSmoothScroller(context) {

    override fun onStop() {
        super.onStop()
        // Completing lets a coroutine waiting on the deferred resume once the scroll stops; a
        // second completion of the same deferred changes nothing.
        deferred.complete(Unit)
    }

    /**
     * Returns the box center minus the view center; snapPreference is ignored. For example, a view
     * from 100 to 300 in a box from 0 to 1000 gives 500 - 200 = 300.
     */
    override fun calculateDtToFit(
        start: Int,
        end: Int,
        boxStart: Int,
        boxEnd: Int,
        snapPreference: Int
    ) = boxStart + (boxEnd - boxStart) / 2 - (start + (end - start) / 2)

    // Centers the span from the target item through the last item of its group vertically.
    override fun calculateDyToMakeVisible(targetView: View, snapPreference: Int): Int =
        layoutManager?.run {
            if (!canScrollVertically()) return@run 0
            val currentItem = targetView.layoutParams as ViewGroup.MarginLayoutParams
            // Position of the group's last item, for example target 4 with groupSize 3 gives 6.
            val scaledPosition = targetPosition + groupSize - 1
            // When that item isn't laid out, the span's start edge falls back to the target; the
            // end edge always comes from the target.
            val scaledView = this@CenteredSmoothScroller.findViewByPosition(scaledPosition)
            calculateDtToFit(
                getDecoratedTop(scaledView ?: targetView) - currentItem.topMargin,
                getDecoratedBottom(targetView) + currentItem.bottomMargin,
                paddingTop,
                height - paddingBottom,
                snapPreference
            )
        } ?: 0
}
