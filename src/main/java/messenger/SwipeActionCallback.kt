/*
 * Handles a start-ward swipe on chat rows that slides the swiped row together with its neighbors
 * sharing the same task uuid. onChildDraw collects that group and moves it with a damped offset.
 * It also draws a fading icon and gives one haptic tick per threshold crossing. Releasing the
 * touch beyond HAPTIC_THRESHOLD calls onSwipe, convertToAbsoluteDirection keeps the release from
 * counting as a swipe, and clearView snaps the group back.
 */
package messenger

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.chat3.ChatRowItem
import kotlin.math.abs
import kotlin.math.roundToInt
import app.ui.dpToPx as dp

class SwipeActionCallback internal constructor(
    private val background: Drawable?,
    private val canSwipe: (ChatRowItem) -> Boolean,
    private val onSwipe: (ChatRowItem) -> Unit,
) : ItemTouchHelper.Callback() {

    /**
     * Views of the swiped group in adapter-position order; filled once per gesture and emptied in
     * clearView.
     */
    private val swipedViews = mutableListOf<View>()

    /**
     * Re-armed only after the offset returns above HAPTIC_THRESHOLD, so each crossing vibrates
     * once.
     */
    private var hapticArmed = true

    private val interpolator = DecelerateInterpolator()

    /**
     * Set by the touch listener on ACTION_UP or ACTION_CANCEL; consumed and cleared by
     * convertToAbsoluteDirection.
     */
    private var touchEnded = false

    private fun View.findSwipeItem(): ChatRowItem? {
        return getTag(R.id.chat_row_item) as? ChatRowItem
    }

    /**
     * Scans forward, then backward, from this row. Each scan stops at the first row that is not
     * laid out, has no ChatRowItem tag or has a different task uuid. Example: if rows 4, 5 and 6
     * share a uuid and row 5 is swiped, the list becomes views 4, 5, 6.
     */
    private fun RecyclerView.ViewHolder.collectSiblings(recyclerView: RecyclerView) {
        // The list is already filled for this gesture, so the per-frame call exits early.
        if (swipedViews.isNotEmpty()) {
            return
        }

        // Added before the tag check so the swiped view always moves and first()/last() in
        // onChildDraw have an element.
        swipedViews.add(itemView)

        val currentItem = itemView.findSwipeItem() ?: return

        val adapter = recyclerView.adapter as? ItemAdapter<*> ?: return
        val itemCount = adapter.itemCount

        for (i in layoutPosition + 1 until itemCount) {
            val nextView = recyclerView.findViewHolderForAdapterPosition(i)?.itemView ?: break
            val nextItem = nextView.findSwipeItem() ?: break

            if (nextItem.task.uuid != currentItem.task.uuid) {
                break
            }

            swipedViews.add(nextView)
        }

        for (i in layoutPosition - 1 downTo 0) {
            val previousView = recyclerView.findViewHolderForAdapterPosition(i)?.itemView ?: return
            val previousItem = previousView.findSwipeItem() ?: return

            if (previousItem.task.uuid != currentItem.task.uuid) {
                break
            }

            swipedViews.add(0, previousView)
        }
    }

    /**
     * Replaces the RecyclerView's touch listener on every swipe frame. Returning false leaves each
     * event to the RecyclerView.
     */
    private fun RecyclerView.ViewHolder.attachTouchListener(recyclerView: RecyclerView) {
        recyclerView.setOnTouchListener { _, event ->
            touchEnded = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP

            // A release with the row dragged beyond HAPTIC_THRESHOLD, meaning more negative,
            // triggers the action.
            if (touchEnded && itemView.translationX < HAPTIC_THRESHOLD) {
                val item = itemView.findSwipeItem() ?: return@setOnTouchListener false

                onSwipe(item)
            }

            return@setOnTouchListener false
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        swipedViews.forEach {
            it.translationX = 0f
        }

        swipedViews.clear()
    }

    /**
     * Right after a release this returns 0, so the release finds no allowed swipe direction and
     * the row is not swiped out. The flag is used up by that single call.
     */
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        return when {
            touchEnded -> {
                touchEnded = false

                0
            }
            else -> super.convertToAbsoluteDirection(flags, layoutDirection)
        }
    }

    /**
     * Allows only START swipes and no drag. This holds only for views tagged with a ChatRowItem
     * that canSwipe accepts.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val item = viewHolder.itemView.findSwipeItem() ?: return 0

        return if (canSwipe(item)) {
            viewHolder.itemView.isHapticFeedbackEnabled = true

            makeMovementFlags(0, ItemTouchHelper.START)
        } else {
            0
        }
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0f) {
            viewHolder.attachTouchListener(recyclerView)

            viewHolder.collectSiblings(recyclerView)
        }

        // Passes the drag fraction through the decelerating curve, capped at a quarter of the
        // width. Example: width 1000px and dX -500 give fraction 0.5, curve value 0.75 and
        // translation -187.5px.
        val translation = -interpolator.getInterpolation(-dX / recyclerView.measuredWidth) * recyclerView.measuredWidth / 4

        // The icon appears only once the rows pass SWIPE_LIMIT.
        if (translation < SWIPE_LIMIT) {
            background?.let {
                val top = swipedViews.first().top
                val bottom = swipedViews.last().bottom

                // Vertical midpoint of the whole group, so the icon is centered on all collected
                // rows.
                val center = top - (top - bottom) / 2

                val backgroundTop = center - (background.intrinsicHeight / 2)

                background.setBounds(
                    viewHolder.itemView.right - ICON_PADDING - background.intrinsicWidth,
                    backgroundTop,
                    viewHolder.itemView.right - ICON_PADDING,
                    backgroundTop + background.intrinsicHeight
                )

                // Fades in over ICON_PADDING of extra travel: alpha is 0 at SWIPE_LIMIT and full
                // at SWIPE_LIMIT minus ICON_PADDING. Example: 12dp past the limit gives 12/24*255,
                // rounded to 128.
                val alpha = (abs(translation - SWIPE_LIMIT) / ICON_PADDING * 255).roundToInt()
                background.alpha = alpha.coerceIn(0, 255)

                background.draw(c)
            }
        }

        if (translation < HAPTIC_THRESHOLD && hapticArmed) {
            hapticArmed = false

            viewHolder.itemView.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
        }

        if (translation > HAPTIC_THRESHOLD) {
            hapticArmed = true
        }

        // Every collected row gets the same offset, so the group moves as one.
        swipedViews.forEach {
            it.translationX = translation
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder,
    ): Boolean {
        return false
    }

    /**
     * Left empty because the swipe result goes through onSwipe from the touch listener.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { }

    companion object {
        private val ICON_PADDING = 24.dp()

        private val SWIPE_LIMIT = (-36).dp()

        private val HAPTIC_THRESHOLD = (-64).dp()
    }
}
