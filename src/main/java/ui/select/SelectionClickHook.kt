/*
 * Click hook that flips an item's selection in the adapter: a tap on a picked view deselects a
 * selected item and selects an unselected one. Callers pass a single-view picker, a many-view
 * picker or both, and a picker left at its default contributes no views.
 */
package ui.select

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.select.SelectExtension

class SelectionClickHook(
    private val pickViews: (RecyclerView.ViewHolder) -> List<View> = NoViewsPicker,
    private val pickView: (RecyclerView.ViewHolder) -> View? = NoViewPicker,
) : ClickEventHook<DecoratedItem<*>>() {

    override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
        return pickView(viewHolder)
    }

    override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View> {
        return pickViews(viewHolder)
    }

    override fun onClick(
        view: View,
        position: Int,
        fastAdapter: FastAdapter<DecoratedItem<*>>,
        item: DecoratedItem<*>,
    ) {
        // Without a registered select extension the click is ignored; otherwise the extension
        // changes the state of the item at the clicked position.
        val selectedExtension = fastAdapter.getExtension<SelectExtension<DecoratedItem<*>>>() ?: return
        if (item.isSelected) {
            selectedExtension.deselect(position)
        } else {
            selectedExtension.select(position)
        }
    }

    /**
     * The defaults return no views, so an unset picker adds no click targets.
     */
    private object NoViewsPicker : (RecyclerView.ViewHolder) -> List<View> {
        override fun invoke(viewHolder: RecyclerView.ViewHolder): List<View> = emptyList<View>()
    }

    private object NoViewPicker : (RecyclerView.ViewHolder) -> View? {
        override fun invoke(viewHolder: RecyclerView.ViewHolder): View? = null
    }

}
