/*
 * Shows one chat row for a message that carries an event, with time, icon, title, participants,
 * status and spam marks, for a FastAdapter RecyclerView. The row's id comes only from the class
 * name and the task uuid, while equality and hashing also use the task and the flags.
 * getChangePayload turns a difference between two items into payload bits that Holder.bindView
 * reads, so only the changed parts are bound again. Holder sets plain fields directly, starts flow
 * collectors for the title, icon and participants, and resets every view in unbindView before the
 * holder is reused. The companion's click hook attaches a listener only to this Holder type.
 */
package app.messenger

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.addFlag
import app.chat3.addFlagIf
import app.chat3.hasFlag
import app.chat3.MessageItemFactory.iconFor
import app.event.ParticipantExtras
import vi.CallDetails
import app.event.StatusExtras
import app.event.TitleExtras
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.ui.binding.CoroutineViewBinder
import app.items3.DecorationHolder
import app.items3.Decorations
import app.message.items.CountedItem
import app.task.MessageTask
import app.ui.ContextUtils
import app.ui.DateFormatter
import app.ui.binding.text
import app.ui4.setTextColorRes
import app.ui4.toItem
import co.quateto.core.ui.view.avatar.AvatarsImageView
import messenger.ColorIds
import messenger.IdRes
import messenger.IntRes
import messenger.StyleIds

class MessageEventItem(
	val messageTask: MessageTask,
	private val position: Int,
	override var decorations: Decorations = Decorations(),
) : DecoratedItem<MessageEventItem.Holder>(), ChatRowItem, DecorationHolder, CountedItem {

	/**
	 * Flags and task contents are left out of the id, so an item rebuilt through withFlags keeps
	 * the same id and is treated as a change to the same row.
	 */
	override fun generateId() = ContextUtils.hashCodeLong(javaClass.simpleName, messageTask.uuid)

	override val type = IdRes.messageEventItem
	override val layoutRes = IntRes.messageEventItem

	override val task: MessageTask get() = messageTask

	override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

	/**
	 * Returns the constructor's position value; withFlags is the only shown way to change it, and
	 * it does so by building a new item.
	 */
	override val flags: Int
		get() = position

	// Payload bits: 2 = task changed, 4 = flags changed
	override fun getChangePayload(other: DecoratedItem<*>): ItemCounter {
		// An item of another type gives an empty payload, so the fold in bindView adds nothing for
		// it.
		if (other !is MessageEventItem) return ItemCounter(0)
		// For example, with the same task and different flags only bit 4 is set; if both differ,
		// the payload is 6.
		return ItemCounter(0.addFlagIf(other.messageTask != messageTask, 2).addFlagIf(other.flags != flags, 4))
	}

	/**
	 * The task and decorations are kept, so only the flags can differ from this item.
	 */
	override fun withFlags(newFlags: Int) = MessageEventItem(messageTask, newFlags, decorations)

	override fun getViewHolder(v: View) = Holder(v)

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is MessageEventItem) return false
		return other.messageTask == messageTask && other.flags == flags
	}

	/**
	 * Uses the same fields as equals, which keeps equal items at equal hash codes.
	 */
	override fun hashCode() = ContextUtils.hashCodeOf(javaClass.simpleName, flags, messageTask)

	override fun count(): Int = -20

	class Holder(view: View) : CoroutineViewHolder<MessageEventItem>(view) {

		private val icon = view.findViewById<ImageView>(IdRes.eventIcon)
		private val eventTitle = view.findViewById<TextView>(IdRes.eventTitle)
		private val time = view.findViewById<TextView>(IdRes.eventTime)
		private val eventOutgoingParticipant = view.findViewById<TextView>(IdRes.eventOutgoingParticipant)
		private val eventOutgoingIcon = view.findViewById<ImageView>(IdRes.eventOutgoingIcon)
		private val eventParticipants = view.findViewById<AvatarsImageView>(IdRes.eventParticipants)
		private val status = view.findViewById<ImageView>(IdRes.status)
		private val spam = view.findViewById<ImageView>(IdRes.spam)

		private fun <V : View> bind(view: V, block: CoroutineViewBinder<V>.() -> Unit) = launchBinding(view, block)

		/**
		 * Returns without binding anything when there is no event. Participant views are bound
		 * only for ParticipantExtras events; otherwise they keep the hidden state set by
		 * unbindView.
		 */
		private fun bindFlows(item: MessageEventItem) {
			val event = item.messageTask.eventTask ?: return
			bind(eventTitle) { text(event.titleText()) }
			bind(icon) { collectFlow(event.iconFlow()) { img -> view.setImageDrawable(img.placeholder(view.context)) } }
			if (event is ParticipantExtras) {
				// The name becomes visible only after the flow emits a user.
				bind(eventOutgoingParticipant) { collectFlow(event.participantFlow()) { user ->
					view.isVisible = true
					view.text = user.displayName()
				} }
				bind(eventParticipants) { collectFlow(event.participantsFlow()) { users ->
					view.isInvisible = users.isEmpty()
					view.setImages(users.map { user -> user.glideImage() })
				} }
			}
		}

		override fun bindView(item: MessageEventItem, payloads: List<Any>) {
			// No payloads means a full bind of both the task (2) and the flags (4) parts
			val payload = if (payloads.isEmpty()) 6 else payloads.fold(0) { s, v -> if (v is ItemCounter) s.addFlag(v.count) else s }

			if (payload.hasFlag(2)) item.messageTask.eventTask?.run {
				val messageTime = item.messageTask.message.createdAt
				// Flag bit 512 selects the full date-time format over HH:mm.
				time.text = if (item.flags.hasFlag(512)) DateFormatter.formatDateTime(messageTime, itemView.context) else messageTime.toString("HH:mm")
				eventOutgoingIcon.isVisible = isOutgoing()
				// spam is set only for CallDetails events; for other events it stays hidden from
				// unbindView.
				if (this is CallDetails) spam.isVisible = isSpam
				// The highlight colour is only ever applied here. unbindView restores the default
				// style, so a reused row does not keep the colour.
				if (this is TitleExtras && !isOutgoing() && isHighlighted()) eventTitle.setTextColorRes(ColorIds.eventTitleHighlighted)
				bindFlows(item)
			}
			val event = item.messageTask.eventTask
			// The time format depends on the flags, so a flags-only change re-binds the time too.
			if (payload.hasFlag(4) && !payload.hasFlag(2) && event != null) {
				val messageTime = item.messageTask.message.createdAt
				time.text = if (item.flags.hasFlag(512)) DateFormatter.formatDateTime(messageTime, itemView.context) else messageTime.toString("HH:mm")
			}
			// The flags are passed to iconFor as the state. The icon is shown only when the event
			// is pending and iconFor returns a drawable.
			if (payload.hasFlag(4) && event is StatusExtras) {
				val state = item.flags
				val drawable = iconFor(state, itemView.context)
				status.isVisible = event.isPending() && drawable != null
				status.setImageDrawable(drawable)
			}
		}

		override fun unbindView(item: MessageEventItem) {
			super.unbindView(item)

			eventOutgoingIcon.isVisible = false
			eventOutgoingParticipant.isVisible = false
			eventParticipants.isInvisible = true
			spam.isVisible = false

			icon.setImageDrawable(null)
			status.setImageDrawable(null)

			// Restores the title style, which undoes any highlight colour set in bindView.
			TextViewCompat.setTextAppearance(eventTitle, StyleIds.eventTitle)
			eventTitle.text = null
			time.text = null
			eventOutgoingParticipant.text = null
			eventParticipants.setImages(listOf())
		}
	}

	companion object {

		fun clickDelegate(onClick: (MessageEventItem, MessageTask) -> Unit): CustomEventHook<DecoratedItem<*>> {
			return ClickDelegate(onClick)
		}

		private class ClickDelegate(private val onItemClick: (MessageEventItem, MessageTask) -> Unit) : CustomEventHook<DecoratedItem<*>>() {

			/**
			 * Matches the exact class, so subclasses of Holder get no listener; returning null
			 * skips attachEvent.
			 */
			override fun onBind(viewHolder: RecyclerView.ViewHolder) = if (viewHolder.javaClass == Holder::class.java) viewHolder.itemView else null

			override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
				// The cast holds because onBind returns a view only for Holder.
				viewHolder as Holder
				viewHolder.itemView.setOnClickListener(ClickListener(viewHolder, onItemClick))
			}
		}

		private class ClickListener(private val holder: MessageEventItem.Holder, private val onItemClick: (MessageEventItem, MessageTask) -> Unit) : View.OnClickListener {

			override fun onClick(view: View) {
				// The item is looked up when the click happens, so a recycled holder reports the
				// item it currently shows.
				val task = holder.toItem()
				// The click is ignored when toItem returns null.
				if (task != null) onItemClick(task, task.messageTask)
			}
		}
	}
}
