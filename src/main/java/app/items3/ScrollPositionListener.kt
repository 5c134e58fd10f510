/*
 * Tracks the first and last visible positions of a RecyclerView with a linear layout manager. It
 * forwards each scroll to the registered callbacks, with a flag telling whether the range stayed
 * the same.
 */
package app.items3

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps track of visible items range
 *
 */
class ScrollPositionListener(view: RecyclerView?) : RecyclerView.OnScrollListener() {
    private val listeners = mutableListOf<(RecyclerView, Int, Int, Int, Boolean) -> Unit>()
    private var firstVisible: Int = RecyclerView.NO_POSITION
    private var lastVisible: Int = RecyclerView.NO_POSITION

    init {
        view?.addOnScrollListener(this)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        val itemCount = layoutManager.itemCount
        // Empty lists and layouts with no visible positions produce no callback and leave the
        // stored range unchanged.
        if (itemCount == 0) return

        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()

        if (first == RecyclerView.NO_POSITION &&
            last == RecyclerView.NO_POSITION
        ) return

        // E.g. a stored range of 3..8 and a new scroll still showing 3..8 send notChanged = true;
        // the callbacks still fire.
        val notChanged = first == firstVisible && last == lastVisible

        firstVisible = first
        lastVisible = last

        for (listener in listeners) {
            listener.invoke(recyclerView, first, last, itemCount, notChanged)
        }
    }

    fun addListener(listener: (RecyclerView, Int, Int, Int, Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun dispatchInitialScroll(recyclerView: RecyclerView) {
        // Lets the first range be reported before any real scroll happens.
        onScrolled(recyclerView, 0, 0)
    }
}
