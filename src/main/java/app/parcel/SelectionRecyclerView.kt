/*
 * Sets up a RecyclerView as a vertical list of DecoratedItem rows that shows dividers and supports
 * single selection. The init block sets the layout manager, item decoration and divider color,
 * attaches an ItemAdapter, and then installs a SelectExtension on it. Every selection change is
 * sent to the replaceable onItemClick callback, so callers respond by assigning that property and
 * fill the list through adapter.
 */
package app.parcel

import adapter.ItemAdapter
import com.mikepenz.fastadapter.ISelectionListener
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import app.res.ColorIds
import app.ui.binding.CoroutineViewBinder
import kotlinx.coroutines.CoroutineScope
import com.mikepenz.fastadapter.select.SelectExtension

class SelectionRecyclerView(
    view: RecyclerView,
    scope: CoroutineScope
) : CoroutineViewBinder<RecyclerView>(
    view,
    scope
) {
    /**
     * Exposed so callers can set the rows, and assigned once in init.
     */
    val adapter: ItemAdapter<DecoratedItem<*>>
    /**
     * Exposed so callers can read or change the selection state directly.
     */
    val selectionExtension: SelectExtension<DecoratedItem<*>>

    private object NoOpItemClickListener {
        fun onItemClick(
            item: DecoratedItem<*>,
            selected: Boolean
        ) {
            // no-op
        }
    }

    /**
     * The listener reads this property each time it fires, so a callback assigned after
     * construction takes effect at once; until then changes are ignored.
     */
    var onItemClick: (DecoratedItem<*>, Boolean) -> Unit = NoOpItemClickListener::onItemClick

    init {
        // Initialize the RecyclerView
        val layoutManager = LinearLayoutManager(view.context)
        view.apply {
            // Without an item animator, rows are not animated when items change, which includes
            // selection redraws.
            itemAnimator = null
            this.layoutManager = layoutManager
            addItemDecoration(DecoratedItem.createItemDecoration())
        }

        // The color is resolved through this view's context, so it follows that context's theme.
        DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, ColorIds.DIVIDER))

        adapter = ItemAdapter<DecoratedItem<*>>().also {
            view.adapter = it
        }

        selectionExtension = SelectExtension(
            adapter
        ).also { extension ->
            // Every item is selectable (items are selectable by default).
            extension.isSelectable = true
            // Selection is toggled by long-press, and with multiSelect off, choosing one item
            // deselects the one chosen before.
            extension.selectOnLongClick = true
            extension.multiSelect = false
            extension.selectionListener = object : ISelectionListener<DecoratedItem<*>> {
                override fun onSelectionChanged(
                    item: DecoratedItem<*>,
                    selected: Boolean
                ) {
                    // The Boolean tells whether the item was selected or deselected, so a
                    // single-select change can arrive as separate calls for the old and the new
                    // item.
                    onItemClick(item, selected)
                }
            }
            // Selection only works once the extension is registered with the adapter.
            adapter.addExtension(extension)
        }
    }
}
