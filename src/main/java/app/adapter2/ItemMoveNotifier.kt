package app.adapter2

import adapter.MutableItemList

object ItemMoveNotifier {
    // Moves the item one step at a time from fromPosition to toPosition
    @JvmStatic
    fun notifyMoved(itemAdapter: MutableItemList<*, *>, fromPosition: Int, toPosition: Int) {
        // Moves through each neighbour in turn, e.g. 1 to 3 moves 2→1 then 3→2; equal positions do
        // nothing.
        if (fromPosition < toPosition) {
            for (i in fromPosition + 1..toPosition) {
                itemAdapter.move(i, i - 1)
            }
        } else {
            for (i in fromPosition - 1 downTo toPosition) {
                itemAdapter.move(i, i + 1)
            }
        }
    }
}
