package app.funnel

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.ContextUtils
import adapter.ItemAdapter
import co.quateto.core.misc.CounterProvider
import co.quateto.core.model.crm.Funnel
import com.mikepenz.fastadapter.listeners.CustomEventHook
import kotlinx.coroutines.flow.map

/**
 * A row of the funnel list (DealsFunnelsScreen): the funnel's name, a star when it is a favorite,
 * its unread counter and a button that opens the funnel's actions.
 */
class FunnelItem(val funnel: Funnel, private val counters: CounterProvider) : DecoratedItem<FunnelItem.FunnelViewHolder>() {

	/**
	 * Whether a line is drawn under the row.
	 */
	var isDivider: Boolean = false
		set(value) {
			field = value
			divider(value)
		}

	/**
	 * One row per funnel, so the funnel id is the row id.
	 */
	override fun generateId(): Long {
		return funnel.id
	}

	override val layoutRes: Int
		get() = R.layout.item_funnel

	override fun getViewHolder(v: View): FunnelViewHolder {
		return FunnelViewHolder(v)
	}

	override val type: Int
		get() = R.id.funnel_item

	class FunnelViewHolder(view: View) : CoroutineViewHolder<FunnelItem>(view) {
		private val nameView: TextView = view.findViewById(R.id.title)
		private val favoriteView: ImageView = view.findViewById(R.id.favorite)
		private val counterView: TextView = view.findViewById(R.id.counter)
		val actionsButton: View = view.findViewById(R.id.actions)

		override fun bindView(item: FunnelItem, payloads: List<Any>) {
			nameView.text = item.funnel.name
			favoriteView.isVisible = item.funnel.favorite
		}

		override fun onItemAttached(item: FunnelItem) {
			// A funnel missing from the counters has no unread deals.
			collectSafely(item.counters.getFunnelCounts().map { it[item.funnel.id] ?: 0 }, "counter") {
				counterView.isVisible = it > 0
				counterView.text = if (it > 99) "99+" else it.toString()
			}
		}
	}

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is FunnelItem) return false
		return other.funnel == funnel
			&& other.isDivider == isDivider
			&& other.hasSameContent(this)
	}

	override fun hashCode(): Int {
		return ContextUtils.hashCodeOf(funnel, isDivider)
	}

	companion object {
		/**
		 * A tap on the row calls [action]; its actions button calls [actions].
		 */
		fun create(action: (FunnelItem) -> Unit, actions: (FunnelItem) -> Unit): CustomEventHook<DecoratedItem<*>> {
			return FunnelClickHook(action, actions)
		}

		private class FunnelClickHook(private val action: (FunnelItem) -> Unit, private val actions: (FunnelItem) -> Unit) : CustomEventHook<DecoratedItem<*>>() {
			override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
				return if (viewHolder.javaClass == FunnelViewHolder::class.java) viewHolder.itemView else null
			}

			override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
				val holder = viewHolder as FunnelViewHolder
				// When the holder has no item, the click is dropped.
				view.setOnClickListener { action(ItemAdapter.getHolderItem(holder) as FunnelItem? ?: return@setOnClickListener) }
				holder.actionsButton.setOnClickListener { actions(ItemAdapter.getHolderItem(holder) as FunnelItem? ?: return@setOnClickListener) }
			}
		}
	}
}
