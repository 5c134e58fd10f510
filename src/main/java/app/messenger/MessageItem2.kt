/*
 * Shows one message task as a list row and refreshes only the parts that changed. When the adapter
 * diffs two items, getChangePayload compares their task and text fields and packs the differences
 * into an ItemCounter bitmask. MessageViewHolder.bindView merges those payloads, or takes every
 * text bit on a full bind, and rewrites only the matching TextViews. It then sets the end margin
 * of the first visible TextView to leave room for the task's indicators. createDelegate supplies a
 * click hook that passes the bound item and its task to a callback.
 */
package app.messenger

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.MessageFlags
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.task.MessageTask
import app.ui.ContextUtils
import app.ui.NumberFormatUtils
import app.ui4.toItem
import com.mikepenz.fastadapter.listeners.CustomEventHook
import messenger.IdRes
import messenger.IntRes

class MessageItem2(
    override val task: MessageTask,
    private val position: Int,
    private val title: String?,
    private val content: String,
    private val subtitle: String,
    override var decorations: Decorations
) : DecoratedItem<MessageItem2.MessageViewHolder>(), ChatRowItem, DecorationHolder {
    override val type: Int
        get() = IdRes.message_item

    /**
     * flags returns the constructor position, so equals and hashCode also tell apart items that
     * differ only in position. withFlags changes it by building a copy.
     */
    override val flags: Int
        get() = position

    override val layoutRes: Int
        get() = IntRes.item_message

    override fun generateId(): Long {
        // The id is built only from the class name and the task uuid, so editing the title,
        // content or subtitle keeps the same id.
        return ContextUtils.hashCodeLong(MessageItem2::class.java.simpleName, task.uuid)
    }

    override fun getChangePayload(other: DecoratedItem<*>): ItemCounter {
        return if (other is MessageItem2) {
            // addFlagIf runs once per field, starting from 0, each time with that field's constant
            // and whether the field differs. The constants are distinct powers of two, so the
            // changes combine into one Int.
            ItemCounter(MessageFlags.addFlagIf(
                MessageFlags.addFlagIf(
                    MessageFlags.addFlagIf(
                        MessageFlags.addFlagIf(0, other.task != task, CHANGED_TASK),
                        other.title != title, CHANGED_TITLE),
                    other.content != content, CHANGED_CONTENT),
                other.subtitle != subtitle, CHANGED_SUBTITLE))
        } else {
            // Comparing with another item type gives a payload of 0.
            ItemCounter(0)
        }
    }

    override fun getViewHolder(v: View): MessageViewHolder {
        return MessageViewHolder(v)
    }

    override fun equals(other: Any?): Boolean {
        return other === this || (other is MessageItem2 &&
                other.task == task &&
                other.title == title &&
                other.content == content &&
                other.subtitle == subtitle &&
                other.flags == flags)
    }

    override fun hashCode(): Int {
        return ContextUtils.hashCodeOf(flags, title, content, subtitle, task)
    }

    override fun withFlags(flags: Int): MessageItem2 {
        return MessageItem2(
            task,
            flags,
            title,
            content,
            subtitle,
            decorations
        )
    }

    override fun containsDecoration(decorations: Decorations): Boolean {
        return DecorationDiff.replaceDecorations(this, decorations)
    }

    class MessageViewHolder(itemView: View) : CoroutineViewHolder<MessageItem2>(itemView) {
        private val titleView: TextView = itemView.findViewById(IdRes.message_title)
        private val contentView: TextView = itemView.findViewById(IdRes.message_content)
        private val subtitleView: TextView = itemView.findViewById(IdRes.message_subtitle)

        override fun bindView(item: MessageItem2, payloads: List<Any>) {
            // With no payloads this is a full bind. It starts from 1, the same value as
            // CHANGED_TASK, and adds the title, content and subtitle bits so that every TextView
            // is rewritten.
            val flags = if (payloads.isEmpty()) {
                MessageFlags.addFlag(
                    MessageFlags.addFlag(
                        MessageFlags.addFlag(
                            1, CHANGED_TITLE),
                        CHANGED_CONTENT),
                    CHANGED_SUBTITLE)
            } else {
                // The counts of all ItemCounter payloads are merged and other payload types are
                // ignored. If no payload is an ItemCounter, flags stays 0 and no text is touched,
                // but the margin code below still runs.
                payloads.fold(0) { acc, payload ->
                    if (payload is ItemCounter) {
                        MessageFlags.addFlag(acc, payload.count)
                    } else {
                        acc
                    }
                }
            }

            if (MessageFlags.hasFlag(flags, CHANGED_TITLE)) {
                // A null or blank title hides the view, but its text is still assigned.
                titleView.visibility = if (item.title.isNullOrBlank()) {
                    GONE
                } else {
                    VISIBLE
                }
                titleView.text = item.title
            }

            if (MessageFlags.hasFlag(flags, CHANGED_CONTENT)) {
                contentView.visibility = if (item.content.isNotBlank()) {
                    VISIBLE
                } else {
                    GONE
                }
                contentView.text = item.content
            }

            if (MessageFlags.hasFlag(flags, CHANGED_SUBTITLE)) {
                subtitleView.visibility = if (item.subtitle.isNotBlank()) {
                    VISIBLE
                } else {
                    GONE
                }
                subtitleView.text = item.subtitle
            }

            // Without an eventTask the bind stops here, and the margins keep whatever an earlier
            // bind of this recycled view set.
            val eventTask = item.task.eventTask ?: return
            // When the task hides indicators the id list becomes null and the count is 0.
            val indicatorEventIds = eventTask.indicatorEventsIds().takeUnless { eventTask.hidesIndicators() }
            val indicatorCount = (indicatorEventIds ?: emptyList()).size
            val textViews = listOf(titleView, contentView, subtitleView)
            // The visibility of a view skipped above is still the one an earlier bind left.
            val firstVisibleTextView = textViews.firstOrNull { it.visibility == VISIBLE }

            // Leave room at the end of the first visible line for the indicators
            if (firstVisibleTextView != null) {
                val params = firstVisibleTextView.layoutParams as ViewGroup.MarginLayoutParams
                // Example: 2 indicators give 16 + 28 × 2 = 72 dp of end margin.
                params.marginEnd = NumberFormatUtils.dpToPx(16 + (28 * indicatorCount))
                firstVisibleTextView.layoutParams = params
            }

            // Reset the end margin of the other TextViews
            textViews.filter { it != firstVisibleTextView }. forEach { textView ->
                val params = textView.layoutParams as ViewGroup.MarginLayoutParams
                // The other views go back to the 16 dp base margin so that a wider margin from an
                // earlier bind does not stay.
                params.marginEnd = NumberFormatUtils.dpToPx(16)
                textView.layoutParams = params
            }
        }
    }

    companion object {

        fun createDelegate(onItemClick: (MessageItem2, MessageTask) -> Unit): CustomEventHook<DecoratedItem<*>> = ClickDelegate(onItemClick)

        private class ClickDelegate(private val onItemClick: (MessageItem2, MessageTask) -> Unit) : CustomEventHook<DecoratedItem<*>>() {

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // The check needs the exact class, so subclasses of MessageViewHolder get no click
                // hook.
                return if (viewHolder::class.java == MessageViewHolder::class.java) {
                    (viewHolder as MessageViewHolder).itemView
                } else null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                viewHolder as MessageViewHolder
                // The listener holds the holder rather than an item, so a click reads whatever
                // item is bound at that moment.
                viewHolder.itemView.setOnClickListener(ItemClickListener(viewHolder, onItemClick))
            }

        }

        private class ItemClickListener(
            private val holder: MessageViewHolder,
            private val onItemClick: (MessageItem2, MessageTask) -> Unit): View.OnClickListener {
            override fun onClick(view: View) {
                // If toItem yields null, the click is ignored.
                holder.toItem()?.let { item ->
                    onItemClick(item, item.task)
                }
            }
        }

        /**
         * Bit values for the change mask shared by getChangePayload and bindView.
         */
        const val CHANGED_TASK = 1
        const val CHANGED_TITLE = 2
        const val CHANGED_CONTENT = 4
        const val CHANGED_SUBTITLE = 8
    }
}
