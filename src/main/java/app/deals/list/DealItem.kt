/*
 * Renders one deal as a list row and builds row lists for two modes: an entity list split into
 * working and closed groups, and a kanban list. The companion factories wrap each DealItem with
 * dividers and bottom offsets from the base item. The view holder then pulls the name, cost, date,
 * badges, stage chip and avatars from the item's private helpers at bind time. The stage chip and
 * the cost suffix depend on the mode, and a query, when given, is highlighted. Clicks reach
 * callers through a hook that looks up the bound item only when the event fires.
 */
package app.deals.list

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import app.parcel.CurrencyFormatter
import app.ui.ContextUtils
import app.ui.DateFormatter
import app.ui.TextUtils
import app.ui4.setBackgroundTint
import app.ui4.showTooltip
import adapter.ItemAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import co.quateto.core.model.Chat
import co.quateto.core.model.DealState
import co.quateto.core.model.crm.Deal
import co.quateto.core.model.crm.Stage
import co.quateto.core.ui.view.avatar.AvatarsImageView
import com.belbero.model.GlideImage

class DealItem(val deal: Deal, private val stage: Stage?, val mode: DealViewMode, val query: String?) : DecoratedItem<DealItem.DealViewHolder>() {

	enum class DealViewMode { KANBAN, ENTITY }

	override fun generateId(): Long {
		// Rows are identified by the deal's own id, so a refreshed deal with changed fields keeps
		// its row.
		return deal.id
	}

	override val layoutRes: Int
		get() = LayoutIds.dealItem

	override fun getViewHolder(v: View): DealViewHolder {
		return DealViewHolder(v)
	}

	override val type: Int
		get() = R.id.deal_item

	class DealViewHolder(view: View) : ItemAdapter.ViewHolder<DealItem>(view) {
		private val nameView: TextView = view.findViewById(R.id.title)
		private val costView: TextView = view.findViewById(R.id.cost)
		private val lastMessageView: TextView = view.findViewById(R.id.date)
		private val pinView: ImageView = view.findViewById(R.id.pin)
		private val unreadView: TextView = view.findViewById(R.id.unread)
		private val mentionView: ImageView = view.findViewById(R.id.mentioned)
		private val stageView: TextView = view.findViewById(R.id.stage)
		private val avatarsView: AvatarsImageView = view.findViewById(R.id.avatars)
		private val noTasksView: ImageView = view.findViewById(R.id.exclamation)

		override fun bindView(item: DealItem, payloads: List<Any>) {
			val context = itemView.context

			nameView.text = item.buildName(context)
			costView.text = buildCostText(item, context)
			lastMessageView.text = DateFormatter.formatRelative(item.deal.lastMessageAt, context)
			pinView.visibility = if (item.deal.favorite) View.VISIBLE else View.GONE
			unreadView.visibility = if (item.deal.unreadMessagesCount != 0) View.VISIBLE else View.GONE
			// The count text is set even while the badge is hidden; a count of 0 hides the badge.
			unreadView.text = item.deal.unreadMessagesCount.toString()
			// mentioned and withActiveTasks are compared with true and false explicitly, so a null
			// value hides both markers.
			mentionView.visibility = if (item.deal.mentioned == true) View.VISIBLE else View.GONE
			stageView.visibility = if (item.shouldShowStage()) View.VISIBLE else View.GONE
			stageView.text = item.resolveStageName(context)
			stageView.setBackgroundTint(item.resolveStageColor(context))
			avatarsView.setImages(item.buildPreviewImages(), item.deal.usersCount)
			noTasksView.visibility = if (item.deal.withActiveTasks == false) View.VISIBLE else View.GONE
			// The listener is set again on every bind, and the tooltip is tied to this holder's
			// row view.
			noTasksView.setOnClickListener { v -> handleClick(this, v) }
		}

		override fun unbindView(item: DealItem) {}
	}

	// Long names are cut to 75 characters; muted deals get a bell marker
	private fun buildName(context: Context): CharSequence {
		val name = deal.name
		// For example, an 80-character name becomes its first 75 characters plus an ellipsis, 76
		// in all, while a 75-character name is kept whole.
		val truncated = if (name.length > 75) name.take(75) + "\u2026" else name
		// Highlighting runs on the cut name, so a query match beyond the 75th character is not
		// marked.
		var text: CharSequence = TextUtils.highlightText(truncated, context, query)
		if (deal.muted) {
			val builder = SpannableStringBuilder(text)
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps the secondary color on the marker alone, without
			// spreading to text inserted at its edges.
			builder.append(" \uD83D\uDD14", ForegroundColorSpan(ContextCompat.getColor(context, Colors.secondary)),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			// The builder is copied into an immutable SpannedString before it is returned.
			text = SpannedString.valueOf(builder)
		}
		return text
	}

	private fun buildPreviewImages(): List<GlideImage> {
		return deal.previewUsers.map { it.glideImage() }
	}

	private fun shouldShowStage(): Boolean {
		// Kanban rows never show the chip. Entity rows show it when the stage was found or the
		// deal is not working: ENTITY with a null stage and FAILED shows the failed label, while
		// ENTITY with a null stage and WORKING hides it.
		return mode == DealViewMode.ENTITY && (stage != null || deal.dealState != DealState.WORKING)
	}

	private fun resolveStageColor(context: Context): Int {
		// Closed states use fixed colors whatever the stage is; any other state uses the stage's
		// color, or the secondary color when no stage was found.
		return when (deal.dealState) {
			DealState.SUCCESSFUL -> ContextUtils.getColor(DealColors.successful, context)
			DealState.FAILED -> ContextUtils.getColor(DealColors.failed, context)
			DealState.ARCHIVED -> ContextUtils.getColor(DealColors.archived, context)
			else -> stage?.color(context) ?: ContextCompat.getColor(context, Colors.secondary)
		}
	}

	private fun resolveStageName(context: Context): String? {
		// For a working deal without a stage this returns null, and in that case shouldShowStage
		// already hides the chip.
		return when (deal.dealState) {
			DealState.SUCCESSFUL -> context.getString(DealStrings.successful)
			DealState.FAILED -> context.getString(DealStrings.failed)
			DealState.ARCHIVED -> context.getString(DealStrings.archived)
			else -> stage?.name
		}
	}

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is DealItem) return false
		// Mode and query are not compared, so the same deal with the same stage can compare equal
		// across modes if hasSameContent agrees; hashCode uses deal and stage, which equality
		// always checks.
		return other.deal == deal && other.stage == stage && hasSameContent(other)
	}

	override fun hashCode(): Int {
		return ContextUtils.hashCodeOf(deal, stage)
	}

	companion object {
		private fun buildCostText(item: DealItem, context: Context): CharSequence {
			val builder = StringBuilder()
			// For example, in KANBAN with clientsTitle "Clients" the text is the formatted amount,
			// a middle dot and "Clients"; in ENTITY mode, or with a blank title, only the amount
			// remains.
			builder.append(CurrencyFormatter.formatAmount(item.deal.dealCost))
			if (item.mode == DealViewMode.KANBAN && !item.deal.clientsTitle.isBlank()) {
				builder.append(" \u00B7 ").append(item.deal.clientsTitle)
			}
			return TextUtils.highlightText(builder.toString(), context, item.query)
		}

		// Working deals come first, then the closed ones, each group under its own header
		fun createChatItems(deals: List<Chat>, allStages: List<Stage>): List<DecoratedItem<*>> {
			// partition keeps the input order within each group, and every state other than
			// WORKING counts as closed.
			val (active, closed) = deals.partition { it.dealState == DealState.WORKING }
			val items = mutableListOf<DecoratedItem<*>>()
			if (active.isNotEmpty()) {
				items.add(ActionButtonItem.create(textResId = DealStrings.activeDeals))
				items.addAll(active.map { chat ->
					val deal = Deal.fromChat(chat)
					// A stage id with no match leaves stage null, which hides the chip for working
					// deals.
					val stage = allStages.firstOrNull { it.id == deal.dealStageId }
					DealItem(deal, stage, DealViewMode.ENTITY, null).divider()
				})
				// Here the last item is the last active deal. It loses its divider and gets a
				// bottom offset of 88 when it ends the list, or 8 when the closed group follows.
				items.lastOrNull()?.let { lastItem ->
					lastItem.divider(false).setBottomOffset(if (closed.isEmpty()) 88 else 8)
				}
			}
			if (closed.isNotEmpty()) {
				// The closed header gets a top shadow only when an active group sits above it.
				items.add(ActionButtonItem.create(textResId = DealStrings.closedDeals).topShadow(active.isNotEmpty()))
				items.addAll(closed.map { chat ->
					val deal = Deal.fromChat(chat)
					val stage = allStages.firstOrNull { it.id == deal.dealStageId }
					DealItem(deal, stage, DealViewMode.ENTITY, null).divider()
				})
				items.lastOrNull()?.let { lastItem ->
					lastItem.divider(false).setBottomOffset(88)
				}
			}
			// Empty input gives an empty list with no headers.
			return items
		}

		fun createKanbanItems(deals: List<Deal>, query: String?): List<DecoratedItem<*>> {
			// Kanban rows carry the query for highlighting and no stage, and shouldShowStage hides
			// the chip in this mode anyway.
			val items = deals.map { deal -> DealItem(deal, null, DealViewMode.KANBAN, query).divider() }
			// lastOrNull skips an empty list; otherwise the final row loses its divider and gets
			// an 88 bottom offset, as at the end of the entity list.
			items.lastOrNull()?.let { lastItem ->
				lastItem.divider(false).setBottomOffset(88)
			}
			return items
		}

		fun createClickHook(onClick: (DealItem) -> Unit, onLongClick: ((DealItem) -> Unit)? = null): CustomEventHook<DecoratedItem<*>> {
			return DealClickHook(onClick, onLongClick)
		}

		private class DealClickHook(private val onClick: (DealItem) -> Unit, private val onLongClick: ((DealItem) -> Unit)?) : CustomEventHook<DecoratedItem<*>>() {
			override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
				// The exact-class check means only DealViewHolder rows get the listeners, which
				// are attached to the whole row view.
				return if (viewHolder.javaClass == DealViewHolder::class.java) (viewHolder as DealViewHolder).itemView else null
			}

			override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
				val holder = viewHolder as DealViewHolder
				// The item is read from the holder when the click happens, so a recycled holder
				// reports the deal it currently shows; if no item is bound, the click does
				// nothing.
				view.setOnClickListener { _ -> onClick(ItemAdapter.getHolderItem(holder) as DealItem? ?: return@setOnClickListener) }
				view.setOnLongClickListener { _ ->
					if (onLongClick != null) {
						val item = ItemAdapter.getHolderItem(holder) as DealItem? ?: return@setOnLongClickListener false
						onLongClick.invoke(item)
						return@setOnLongClickListener true
					}
					false
				}
			}
		}

		private fun handleClick(holder: DealViewHolder, view: View) {
			// Shows the no-active-tasks hint from the exclamation icon and passes the row view as
			// the second argument.
			view.showTooltip(DealStrings.noActiveTasks, holder.itemView)
		}
	}
}
