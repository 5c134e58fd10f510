package app.items3

import com.mikepenz.fastadapter.FastAdapter

/**
 * The short form rows use for [DecorationDiff.replaceDecorations]: stores [decorations] and
 * returns true when they differ from the old ones.
 */
fun DecorationHolder.replaceDecorations(decorations: Decorations): Boolean =
    DecorationDiff.replaceDecorations(this, decorations)

/**
 * [ListDataSource.attach] under the parameter name some screens use for the scroll listener.
 */
fun <Item : DecoratedItem<*>> ListDataSource<Item>.attach(
    recycler: androidx.recyclerview.widget.RecyclerView,
    fastAdapter: FastAdapter<Item>,
    scrollListener: ScrollPositionListener?
) = attach(recycler, fastAdapter, scrollPositionListener = scrollListener)
