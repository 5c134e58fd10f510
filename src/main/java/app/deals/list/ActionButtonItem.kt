/*
 * Shows a row with a line of text and an optional action button, and serves as a group header in
 * the deals list. Each text comes either as a string resource id or as ready text, and the view
 * holder resolves it at bind time. The companion's click hook attaches to the button alone and
 * hands the tapped item to a callback. The id and the hash both derive from the same four
 * constructor values.
 */
package app.deals.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import app.ui.ContextUtils
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import adapter.ItemAdapter
import com.google.android.material.button.MaterialButton

class ActionButtonItem(private val textResId: Int? = null, private val buttonTextResId: Int? = null, private val text: CharSequence? = null, private val buttonText: CharSequence? = null) : DecoratedItem<ActionButtonItem.ActionButtonViewHolder>() {

	override fun generateId(): Long {
		// Equal inputs give an equal id, so a rebuilt item with the same texts is treated as the
		// same row.
		return ContextUtils.longHashCodeOf(textResId, buttonTextResId, text, buttonText)
	}

	override val layoutRes: Int
		get() = LayoutIds.actionButtonItem

	override fun getViewHolder(v: View): ActionButtonViewHolder {
		return ActionButtonViewHolder(v)
	}

	override val type: Int
		get() = R.id.action_button_item

	class ActionButtonViewHolder(view: View) : ItemAdapter.ViewHolder<ActionButtonItem>(view) {
		private val textView: TextView = view.findViewById(R.id.title)
		val actionButton: MaterialButton = view.findViewById(R.id.action_button)

		override fun bindView(item: ActionButtonItem, payloads: List<Any>) {
			val context = itemView.context
			// A resource id takes precedence over the plain text
			val resolvedText = item.textResId?.let { context.getString(it) } ?: item.text
			val resolvedButtonText = item.buttonTextResId?.let { context.getString(it) } ?: item.buttonText
			textView.text = resolvedText
			actionButton.text = resolvedButtonText
			// The button is hidden when neither a button resource nor button text was given; for
			// example, create(textResId = DealStrings.activeDeals) shows only the title.
			actionButton.visibility = if (resolvedButtonText != null) View.VISIBLE else View.GONE
		}

		override fun unbindView(item: ActionButtonItem) {}
	}

	/**
	 * Opens a group of rows: a line across the top, matching the line that closes the group above.
	 */
	fun asSectionHeader(): DecoratedItem<ActionButtonViewHolder> = topShadow(true)

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is ActionButtonItem) return false
		// Besides the four texts, equality also needs hasSameContent from the base item, so items
		// that differ only in decoration are not equal; hashCode uses just the four texts, which
		// equal items always share.
		return other.textResId == textResId
			&& other.buttonTextResId == buttonTextResId
			&& other.text == text
			&& other.buttonText == buttonText
			&& other.hasSameContent(this)
	}

	override fun hashCode(): Int {
		return ContextUtils.hashCodeOf(textResId, buttonTextResId, text, buttonText)
	}

	companion object {
		fun create(textResId: Int? = null, buttonTextResId: Int? = null, text: CharSequence? = null, buttonText: CharSequence? = null): ActionButtonItem {
			return ActionButtonItem(textResId, buttonTextResId, text, buttonText)
		}

		fun createClickHook(onClick: (ActionButtonItem) -> Unit): ClickEventHook<DecoratedItem<*>> {
			return ActionButtonClickHook(onClick)
		}

		private class ActionButtonClickHook(private val onClick: (ActionButtonItem) -> Unit) : ClickEventHook<DecoratedItem<*>>() {
			override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
				// The check compares the exact runtime class, so only ActionButtonViewHolder gets
				// the listener, and only on its button rather than on the whole row.
				return if (viewHolder.javaClass == ActionButtonViewHolder::class.java) (viewHolder as ActionButtonViewHolder).actionButton else null
			}

			override fun onClick(v: View, position: Int, fastAdapter: FastAdapter<DecoratedItem<*>>, item: DecoratedItem<*>) {
				// The cast relies on onBind attaching the listener to ActionButtonItem rows only.
				onClick(item as ActionButtonItem)
			}
		}
	}
}
