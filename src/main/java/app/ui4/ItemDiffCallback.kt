/*
 * Compares two lists of DecoratedItem for DiffUtil by delegating to the items: identity through
 * hasSameId, contents through isSameObject and the change payload through getChangePayload. Each
 * check calls the new-list item with the old-list item as its argument.
 */
package app.ui4

import androidx.recyclerview.widget.DiffUtil
import app.items3.DecoratedItem

internal class ItemDiffCallback<Item : DecoratedItem<*>>(
	private val newList: List<Item>,
	private val oldList: List<Item>
) : DiffUtil.Callback() {
	override fun getNewListSize() = newList.size
	override fun getOldListSize() = oldList.size
	override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = newList[newItemPosition]
		.isSameObject(oldList[oldItemPosition])
	
	override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = newList[newItemPosition]
		.hasSameId(oldList[oldItemPosition])
	
	override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int) = newList[newItemPosition]
		.getChangePayload(oldList[oldItemPosition])
}
