/*
 * Forwards DiffUtil update callbacks to a FastAdapter, shifting each position by the number of
 * items that adapters ordered before the wrapped ModelAdapter contribute. This makes positions
 * that were computed within one sub-adapter valid for the combined list.
 */
package app.ui4

import androidx.recyclerview.widget.ListUpdateCallback
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ModelAdapter

internal class FastAdapterObserver<Item : DecoratedItem<*>>(
	private val adapter: ModelAdapter<Item, Item>,
	private val fastAdapter: FastAdapter<Item>
) : ListUpdateCallback {
	
	/** Offset added to the first position of [adapter] before it is passed to [fastAdapter]. */
	private val headerOffset
		get() = fastAdapter.getPreItemCountByOrder(adapter.order)
	
	/**
	 * headerOffset is a getter, so it is recomputed on every callback.
	 */
	override fun onInserted(positionStart: Int, itemCount: Int) {
		fastAdapter.notifyAdapterItemRangeInserted(headerOffset + positionStart, itemCount)
	}
	
	override fun onRemoved(positionStart: Int, itemCount: Int) {
		fastAdapter.notifyAdapterItemRangeRemoved(headerOffset + positionStart, itemCount)
	}
	
	override fun onMoved(fromPosition: Int, toPosition: Int) {
		// Both ends of the move are shifted by the same offset.
		fastAdapter.notifyAdapterItemMoved(headerOffset + fromPosition, headerOffset + toPosition)
	}
	
	override fun onChanged(positionStart: Int, itemCount: Int, payload: Any?) {
		// The payload is dropped; only the changed range is reported.
		fastAdapter.notifyAdapterItemRangeChanged(headerOffset + positionStart, itemCount)
	}
}
