package app.items3

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter

/** The list row type of the screens that name it ListItem. */
typealias ListItem<VH> = DecoratedItem<VH>

/** Shows the data source's rows in [recycler] through [adapter], loading the first page. */
fun ListDataSource<DecoratedItem<*>>.bindItems(recycler: RecyclerView, adapter: FastAdapter<DecoratedItem<*>>) =
    attach(recycler, adapter)
