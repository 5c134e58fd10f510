/*
 * Models one chat message row: MessageItem wraps a MessageTask with row flags and decorations, and
 * MessageViewHolder fills the row from the task's event extras. Equality, hash code and stable id
 * all follow the task, so flags and decorations never change an item's identity. bindView sets the
 * time, status and visibility directly, then calls onItemAttached, which starts coroutine bindings
 * that collect the avatar and icon flows. unbindView clears every view so a recycled holder shows
 * nothing stale. The companion builds an event hook that passes avatar clicks, with the task's
 * action extras, to a callback.
 */
package app.messenger

import android.content.Context
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat3.ChatRowItem
import app.chat3.MessageItemFactory
import app.chat3.hasFlag
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.extras.ActionExtras
import app.extras.SenderExtras
import app.extras.StatusExtras
import app.items3.DecoratedItem
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.Decorations
import app.items3.CoroutineViewHolder
import app.message.items.CountedItem
import app.parcel.GlideHolder
import messenger.IdRes
import messenger.IntRes
import app.task.MessageTask
import app.ui.DateFormatter
import app.ui.binding.text as bindText
import app.ui.hashCodeLong
import app.ui4.toItem

class MessageItem internal constructor(
    messageTask: MessageTask,
    override val flags: Int,
    decorations: Decorations = Decorations()
) : DecoratedItem<MessageItem.MessageViewHolder>(), ChatRowItem, DecorationHolder, CountedItem {

    override val task: MessageTask = messageTask

    /**
     * Can be reassigned in place, and withFlags passes the current value on to its copy.
     */
    override var decorations: Decorations = decorations

    override val layoutRes: Int
        get() = IntRes.messageItemLayout
    override val type: Int
        get() = IdRes.messageItem
    /**
     * Gives the same fixed value for every message row, whatever the task holds.
     */
    override fun count(): Int = -16

    override fun getViewHolder(v: View): MessageViewHolder {
        return MessageViewHolder(v)
    }

    /**
     * Built from the task uuid, so a copy made by withFlags keeps the same list id.
     */
    override fun generateId(): Long {
        return task.uuid.hashCodeLong()
    }

    /**
     * Flags and decorations are ignored, which matches hashCode using only the task.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || other is MessageItem && other.task == task
    }

    override fun hashCode(): Int {
        return task.hashCode()
    }

    /**
     * Makes a new item instead of changing this one, keeping the task and the current decorations.
     */
    override fun withFlags(flags: Int): MessageItem {
        return MessageItem(task, flags, decorations)
    }

    override fun containsDecoration(decoration: Decorations) = DecorationDiff.replaceDecorations(this, decoration)

    companion object {

        fun createAvatarClickHandler(
            avatarClicked: (Context?, ActionExtras?) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Compares exact classes, so the hook attaches only to holders that are
                    // exactly MessageViewHolder and gets null for all others.
                    return if (viewHolder.javaClass == MessageViewHolder::class.java) {
                        (viewHolder as MessageViewHolder).itemView
                    } else {
                        null
                    }
                }

                override fun attachEvent(
                    view: View,
                    viewHolder: RecyclerView.ViewHolder
                ) {
                    val messageHolder = viewHolder as MessageViewHolder
                    // The listener goes on the avatar container inside the row; a row without that
                    // container gets no listener.
                    view.findViewById<View>(IdRes.avatarContainer)
                        ?.setOnClickListener(
                            AvatarClickListener(
                                messageHolder,
                                avatarClicked
                            )
                        )
                }
            }
        }

        private class AvatarClickListener(
            private val viewHolder: MessageViewHolder,
            private val avatarClicked: (Context?, ActionExtras?) -> Unit
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // The item is looked up at click time, so a recycled holder reports its current
                // item. The click is dropped when there is no item, no event task, or the event
                // task is not ActionExtras.
                viewHolder.toItem()?.task
                    ?.eventTask
                    ?.let { it as? ActionExtras }
                    ?.also { avatarClicked(v.context, it) }
            }
        }
    }

    class MessageViewHolder(itemView: View) : CoroutineViewHolder<MessageItem>(itemView) {
        private val avatarView = itemView.findViewById<ImageView>(IdRes.avatar)
        private val senderNameView = itemView.findViewById<TextView>(IdRes.senderName)
        private val replyIcon = itemView.findViewById<ImageView>(IdRes.participantReplyIcon)
        private val receiverNameView = itemView.findViewById<TextView>(IdRes.receiverName)
        private val timeView = itemView.findViewById<TextView>(IdRes.time)
        private val statusView = itemView.findViewById<ImageView>(IdRes.status)

        override fun onItemAttached(item: MessageItem) {
            // A task without an event task starts no bindings, so the avatar and names stay as
            // unbindView left them.
            val eventTask = item.task.eventTask ?: return
            // Each value the avatar flow emits starts a new Glide load, using a placeholder taken
            // from that value.
            launchBinding(avatarView) {
                collectFlow(eventTask.avatarFlow()) {
                    GlideHolder.plainBitmapRequest
                        .load(it.url)
                        .placeholder(it.placeholder(view.context))
                        .into(view)
                }
            }

            // The name bindings need SenderExtras; any other event task stops after the avatar
            // binding.
            if (eventTask !is SenderExtras) return
            launchBinding(senderNameView) {
                bindText(eventTask.senderName())
                // The icon goes on only one name view: next to the sender for direct messages, or
                // next to the receiver for group messages.
                if (!eventTask.isGroupMessage) {
                    collectFlow(eventTask.iconFlow()) {
                        view.setCompoundDrawablesRelativeWithIntrinsicBounds(it, 0, 0, 0)
                    }
                }
            }

            launchBinding(receiverNameView) {
                bindText(eventTask.receiverName())
                if (eventTask.isGroupMessage) {
                    collectFlow(eventTask.iconFlow()) {
                        view.setCompoundDrawablesRelativeWithIntrinsicBounds(it, 0, 0, 0)
                    }
                }
            }
        }

        override fun bindView(item: MessageItem, payloads: List<Any>) {
            val messageTask = item.task
            // With flag bit 512 set, the view shows the full formatted date and time; otherwise it
            // shows only the clock time, such as 14:05.
            timeView.text =
                if (item.flags.hasFlag(512)) {
                    DateFormatter.formatDateTime(messageTask.message.createdAt, itemView.context)
                } else {
                    messageTask.message.createdAt.toString("HH:mm")
                }

            // Without an event task, only the time is set and onItemAttached is not called.
            val eventTask = messageTask.eventTask ?: return
            // The status icon is shown only for group messages whose status is visible and for
            // which iconFor returns a drawable; otherwise it is hidden.
            if (eventTask is StatusExtras && eventTask.isGroupMessage) {
                val icon = MessageItemFactory.iconFor(
                    item.flags,
                    itemView.context,
                    eventTask.statusIcon()
                )
                statusView.visibility =
                    if (eventTask.isStatusVisible && icon != null) VISIBLE else GONE
                statusView.setImageDrawable(icon)
            }

            if (eventTask is SenderExtras) {
                senderNameView.visibility = VISIBLE
                // Reply rows show both the receiver name and the reply icon; other rows hide both.
                receiverNameView.visibility = if (eventTask.isReply) VISIBLE else GONE
                replyIcon.visibility = if (eventTask.isReply) VISIBLE else GONE
            }
            // The coroutine bindings start only after visibility has been set for this item.
            onItemAttached(item)
        }

        override fun unbindView(item: MessageItem) {
            super.unbindView(item)
            replyIcon.visibility = GONE
            receiverNameView.visibility = GONE

            // Clearing the Glide request keeps a pending avatar load from landing in the recycled
            // view after its drawable is cleared.
            GlideHolder.glide.clear(avatarView)
            avatarView.setImageDrawable(null)
            statusView.setImageDrawable(null)

            senderNameView.text = null
            // Removes the icon drawable that the icon flow may have set.
            senderNameView.setCompoundDrawables(null, null, null, null)

            receiverNameView.text = null
            receiverNameView.setCompoundDrawables(null, null, null, null)

            timeView.text = null
        }
    }
}
