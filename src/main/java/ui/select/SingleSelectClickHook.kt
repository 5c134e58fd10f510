/*
 * Click hook that moves the selection to the tapped item: it deselects the first current selection
 * and then selects the clicked position.
 */
package ui.select

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.select.SelectExtension

class SingleSelectClickHook(
    private val pickView: (RecyclerView.ViewHolder) -> View?,
) : ClickEventHook<DecoratedItem<*>>() {

    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
        return pickView(viewHolder)
    }

    override fun onClick(
        view: View,
        position: Int,
        fastAdapter: FastAdapter<DecoratedItem<*>>,
        item: DecoratedItem<*>,
    ) {
        // A tap on an already selected item returns here, so tapping it again cannot clear the
        // selection.
        if (item.isSelected) return

        val selectedExtension = fastAdapter.getExtension<SelectExtension<DecoratedItem<*>>>() ?: return
        // Clear the previous selection before selecting the clicked position
        if (selectedExtension.selections.isNotEmpty())
            selectedExtension.deselect(selectedExtension.selections.first())

        // This runs after the deselect, so the old and the new positions are not both left
        // selected.
        selectedExtension.select(position)

    }

}
