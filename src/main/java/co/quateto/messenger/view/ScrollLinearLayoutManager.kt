package co.quateto.messenger.view

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.carousel.CenteredSmoothScroller
import kotlinx.coroutines.CompletableDeferred

/**
 * Support animated scroll operation with callback
 */
class ScrollLinearLayoutManager(context: Context) : LinearLayoutManager(
    context,
    VERTICAL,
    true
) {
    /**
     * Smooth scrolls to position; the scroller is handed [deferred]
     */
    fun scrollToPositionAwait(
        context: Context,
        position: Int,
        itemCount: Int,
        centered: Boolean,
        deferred: CompletableDeferred<Unit>
    ) {
        if (centered) {
            // Truncates toward zero, e.g. a height of 1081 gives -540.
            val delta = -(this.height * 0.5).toInt()
            scrollToPositionWithOffset(position, delta)
        }
        // The scroller gets deferred; this method never completes it.
        val scroller: RecyclerView.SmoothScroller = CenteredSmoothScroller(context, itemCount, deferred)
        scroller.setTargetPosition(position)
        startSmoothScroll(scroller)
    }
}
