package app.ui4

import androidx.recyclerview.widget.ListUpdateCallback
import app.items3.DecoratedItem
import adapter.b_2
import adapter.l_2

/**
 * DiffUtil reports positions local to adapter. This shifts them to positions across all of
 * fastAdapter.
 */
internal class FastAdapterObserver<Item : DecoratedItem<*>>(
	private val adapter: l_2<Item, Item>,
	private val fastAdapter: b_2<Item>
) : ListUpdateCallback {
	
	/** Offset added to the first position of [adapter] before it is passed to [fastAdapter]. */
	private val headerOffset
		get() = fastAdapter.m0(adapter.order)
	
	/**
	 * headerOffset is read again on each callback, so it always uses the current adapter order.
	 */
	override fun a(positionStart: Int, itemCount: Int) {
		fastAdapter.w0(headerOffset + positionStart, itemCount)
	}
	
	override fun b(positionStart: Int, itemCount: Int) {
		fastAdapter.z0(headerOffset + positionStart, itemCount)
	}
	
	override fun c(fromPosition: Int, toPosition: Int) {
		fastAdapter.A0(headerOffset + fromPosition, toPosition)
	}
	
	override fun onChanged(positionStart: Int, itemCount: Int, payload: Any?) {
		fastAdapter.y0(headerOffset + positionStart, itemCount)
	}
}
