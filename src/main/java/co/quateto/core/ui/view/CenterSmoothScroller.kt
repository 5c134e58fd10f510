/*
 * Custom smooth scroller that brings the target item's center to the center of the RecyclerView
 * instead of aligning its edges.
 */
package co.quateto.core.ui.view

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class CenterSmoothScroller(context: Context, position: Int = -1) : LinearSmoothScroller(context)
{
    init {
        // The default of -1 equals RecyclerView.NO_POSITION, so without a position the caller must
        // set targetPosition before starting the scroll.
        if (position != RecyclerView.NO_POSITION)
            targetPosition = position
    }

    /**
     * Returns box center minus view center and ignores snapPreference; for box 0..1000 and view
     * 100..300 that is 500 - 200 = 300, moving the view 300 px.
     */
    override fun calculateDtToFit(
        viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int
    ) =
        boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
}
