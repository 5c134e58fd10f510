/*
 * Adds blank vertical space to the list with a plain transparent view built in code instead of
 * inflated. bindView sets the height from heightPx, and unbindView resets it to wrap-content so a
 * recycled view never keeps an earlier spacer's height.
 */
package app.deals.list

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import app.deals.R
import app.items3.DecoratedItem
import adapter.ItemAdapter
import app.ui.NumberFormatUtils

class SpacerItem(@JvmField val heightPx: Int) : DecoratedItem<SpacerItem.SpacerViewHolder>() {

	/**
	 * The width fills the parent, and the height stays wrap-content until bindView sets it.
	 */
	override fun createView(ctx: Context, parent: ViewGroup?): View {
		val view = View(ctx)
		view.setBackgroundColor(Color.TRANSPARENT)
		view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		return view
	}

	// The view is built in code, so there is no layout resource
	override val layoutRes: Int
		get() = throw IllegalAccessError()

	override fun getViewHolder(v: View): SpacerViewHolder {
		return SpacerViewHolder(v)
	}

	override val type: Int
		get() = R.id.spacer_item

	class SpacerViewHolder(itemView: View) : ItemAdapter.ViewHolder<SpacerItem>(itemView) {
		override fun bindView(item: SpacerItem, payloads: List<Any>) {
			// heightPx goes through NumberFormatUtils.dpToPx with the view's resources before it
			// is used as the height.
			itemView.layoutParams.height = NumberFormatUtils.dpToPx(item.heightPx, itemView.context.resources)
		}

		override fun unbindView(item: SpacerItem) {
			itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
		}
	}
}
