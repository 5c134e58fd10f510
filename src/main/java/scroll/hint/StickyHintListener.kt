/*
 * Shows a floating label for the item at the leading edge of a RecyclerView while it scrolls.
 * onScrolled takes the first visible position, or the last one when reversed, and reads the label
 * from items that implement LabelProvider. onScrollStateChanged fades the label in when dragging
 * or settling starts, and schedules a fade-out when scrolling stops.
 */
package scroll.hint

import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter

class StickyHintListener(
    private val container: View,
    private val text: TextView,
    private val manager: LinearLayoutManager,
    private val adapter: FastAdapter<DecoratedItem<*>>,
    private val reversed: Boolean = false,
) : RecyclerView.OnScrollListener() {

    /**
     * The label is resolved only when the edge position changes, not on every scroll pixel.
     */
    private var lastPosition = RecyclerView.NO_POSITION
    /**
     * Stays empty until a labelled item is reached, and the container is not shown while it is
     * empty.
     */
    private var currentText = ""

    init {
        text.text = currentText
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (newState) {
            RecyclerView.SCROLL_STATE_IDLE -> {
                // The label is hidden 1000 ms after scrolling stops; scrolling again cancels this.
                container.postDelayed(hideAction, 1000L)
            }

            RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING -> {
                // Fades in from alpha 0 over 200 ms, only when the label is hidden and has text.
                if (container.visibility != View.VISIBLE && currentText.isNotEmpty()) {
                    container.alpha = 0f
                    container.visibility = View.VISIBLE
                    container.animate()
                        .alpha(1f)
                        .setDuration(200L)
                        .setInterpolator(LinearInterpolator())
                        .start()
                }
                container.removeCallbacks(hideAction)
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val position = if (reversed) {
            manager.findLastVisibleItemPosition()
        } else {
            manager.findFirstVisibleItemPosition()
        }

        if (position != lastPosition) {
            lastPosition = position

            // lastPosition is already updated, so an unlabelled item leaves the previous text in
            // place.
            val item = adapter.getItem(position) as? LabelProvider ?: return
            val newText = item.resolveLabel(text.context)

            if (newText != currentText) {
                currentText = newText
                text.text = newText
                text.requestLayout()
            }
        }
    }

    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel the pending hide.
     */
    private val hideAction = Runnable {
        fadeOut()
    }

    private fun fadeOut() {
        container.animate()
            .alpha(0f)
            .setDuration(200L)
            .setInterpolator(LinearInterpolator())
            .withEndAction {
                container.visibility = View.GONE
                // Alpha is restored after the view is hidden, so the next show starts from a known
                // state.
                container.alpha = 1f
            }
            .start()
    }
}
