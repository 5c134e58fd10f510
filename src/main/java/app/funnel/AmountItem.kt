package app.funnel

import android.view.View
import android.widget.TextView
import app.items3.DecoratedItem
import app.parcel.CurrencyFormatter
import app.ui.ContextUtils
import adapter.ItemAdapter

/**
 * The card above a kanban stage's deals: the total cost of the stage's deals and their number.
 * Tapping it opens the stage's funnel (DealsScreen).
 */
class AmountItem(val stageId: Long, val cost: Double, val count: Int) : DecoratedItem<AmountItem.AmountViewHolder>() {

	/**
	 * One card per stage, so the stage id is the row id and new totals rebind the same row.
	 */
	override fun generateId(): Long {
		return stageId
	}

	override val layoutRes: Int
		get() = R.layout.item_stage_amount

	override fun getViewHolder(v: View): AmountViewHolder {
		return AmountViewHolder(v)
	}

	override val type: Int
		get() = R.id.stage_amount_item

	class AmountViewHolder(view: View) : ItemAdapter.ViewHolder<AmountItem>(view) {
		private val costView: TextView = view.findViewById(R.id.cost)
		private val countView: TextView = view.findViewById(R.id.count)

		override fun bindView(item: AmountItem, payloads: List<Any>) {
			costView.text = CurrencyFormatter.formatAmount(item.cost)
			countView.text = itemView.resources.getQuantityString(R.plurals.deals, item.count, item.count)
		}

		override fun unbindView(item: AmountItem) {}
	}

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is AmountItem) return false
		return other.stageId == stageId
			&& other.cost == cost
			&& other.count == count
			&& other.hasSameContent(this)
	}

	override fun hashCode(): Int {
		return ContextUtils.hashCodeOf(stageId, cost, count)
	}
}
