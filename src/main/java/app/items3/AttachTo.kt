package app.items3

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter

/**
 * Shows this source's items in [recycler] through [fastAdapter], as its adapter at [position]
 * (after the adapters before it).
 */
fun <Item : DecoratedItem<*>> ListDataSource<Item>.attachTo(recycler: RecyclerView, fastAdapter: FastAdapter<Item>, position: Int) =
    attach(recycler, fastAdapter, position)
