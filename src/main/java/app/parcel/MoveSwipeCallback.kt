/*
 * Bridges ItemTouchHelper to two lambdas. Each vertical drag step passes the source and target
 * adapter positions to onMove, and returning to the idle state calls onEnd. Swiping is off because
 * the swipe directions are 0.
 */
package app.parcel

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class MoveSwipeCallback(
    private val onMove: (from: Int, to: Int) -> Boolean,
    private val onEnd: () -> Unit
) : ItemTouchHelper.SimpleCallback(
    ItemTouchHelper.UP or ItemTouchHelper.DOWN,
    0
) {

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Back to idle: the drag has finished
        if (actionState == 0) {
            onEnd.invoke()
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // The lambda's Boolean is returned to ItemTouchHelper as whether the move happened. Either
        // position can be NO_POSITION (-1) while the adapter updates.
        return onMove.invoke(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
    }

    /**
     * Left empty because no swipe direction is enabled.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }
}
