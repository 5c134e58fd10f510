package app.ui4

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem

/**
 * Being inline, this wrapper adds no call of its own; the conversion happens entirely in FastAdapter.getHolderAdapterItem.
 */
inline fun <Item : IItem<out RecyclerView.ViewHolder>> FastAdapter.ViewHolder<Item>.toItem() =
	FastAdapter.getHolderAdapterItem<Item>(this)
