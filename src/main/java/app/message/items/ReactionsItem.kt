/*
 * Builds the row under a chat message that shows an optional thread chip followed by one chip per
 * reaction code. Each chip is a TextView in a ConstraintLayout arranged by a Flow. The item groups
 * reactions by code once, at construction. The holder reuses child TextViews by position, inflates
 * new ones only when needed, and hides any that are left over. While attached, it rebinds on each
 * thread-data emission, and it sends chip clicks by tag to callbacks installed by the hook from
 * create.
 */
package app.message.items

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.chat3.ChatRowItem
import app.items3.CoroutineViewHolder
import app.items3.DecorationDiff
import app.items3.DecorationHolder
import app.items3.DecoratedItem
import app.items3.Decorations
import app.task.MessageTask
import app.task.ThreadState
import app.task.ThreadTaskData
import app.ui.dpToPx
import app.ui.getColor
import app.ui.getTintedDrawable
import app.ui.longHashCodeOf
import app.ui.hashCodeOf
import app.ui4.toItem
import com.belbero.model.message.Message
import com.belbero.model.message.Reaction
import com.mikepenz.fastadapter.listeners.CustomEventHook
import messenger.ColorRes
import messenger.DrawableRes
import messenger.IdRes
import messenger.IntRes
import messenger.StringIds

class ReactionsItem(override val task: MessageTask,
                    override val flags: Int,
                    private val reactions: List<Reaction> = task.message.reactions,
                    private val currentUserId: Long = -1,
                    private val thread: ThreadState? = task.threadTask,
                    decorations: Decorations = Decorations()): DecoratedItem<ReactionsItem.ReactionHolder>(), ChatRowItem,
    DecorationHolder {

    override var decorations: Decorations = decorations
    /**
     * Grouping keeps codes in order of first appearance. For example, (a by 1), (b by 2), (a by 3)
     * become [a to [1, 3], b to [2]], which gives two chips: "a 2" and "b 1".
     */
    private val reactionUsers: List<Pair<String, List<Long>>> =
        reactions.groupBy { it.code }.map { (k, v) -> k to v.map { it.userId } }

    override fun withFlags(flags: Int): ReactionsItem
        = ReactionsItem(task, flags, reactions, currentUserId, thread, decorations)

    override val type: Int = IdRes.L
    override val layoutRes: Int = IntRes.l
    /**
     * The id depends only on the task uuid, so the row keeps its identity while its reactions,
     * flags or thread data change.
     */
    override fun generateId(): Long = longHashCodeOf("labels", task.uuid)
    override fun getViewHolder(v: View): ReactionHolder = ReactionHolder(v)

    override fun containsDecoration(o: Decorations) = DecorationDiff.replaceDecorations(this, o)

    /**
     * Equality compares the grouped reactions, flags and thread. Task, currentUserId and
     * decorations take no part, and hashCode uses the same three values.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true
        return other is ReactionsItem && other.reactionUsers == reactionUsers && other.flags == flags && other.thread == thread
    }

    override fun hashCode(): Int = hashCodeOf(reactionUsers, flags, thread)
    class ReactionHolder(itemView: View): CoroutineViewHolder<ReactionsItem>(itemView), View.OnClickListener {

        var reactionClickListener: (code: String, reactedByUser: Boolean, message: Message) -> Unit = { _, _, _ -> }
        var threadClickListener: (chatId: Long, threadId: Long) -> Unit = {  _, _ -> }
        private val layout = itemView as ConstraintLayout
        private val flow = itemView.findViewById<Flow>(IdRes.U)
        private val inflater = LayoutInflater.from(itemView.context)

        // Reuses the child at index if it is a TextView. Otherwise it inflates a label, gives it a
        // generated id so the Flow can reference it, and inserts it at index in both the layout
        // and the Flow. Every property is then set again, because a reused label still carries its
        // previous binding.
        private fun bindLabel(index: Int, marginStart: Int, tag: Any,
                              title: String, active: Boolean, textColor: Int,
                              startIcon: Drawable?, endIcon: Drawable?): TextView {
            @Suppress("USELESS_CAST")
            val label = layout.getChildAt(index) as? TextView ?: run {
                val label = inflater.inflate(IntRes.x, layout, false) as TextView
                label.id = View.generateViewId()
                layout.addView(label, index)
                flow.addView(label)
                label
            }
            label.setOnClickListener(this)
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(startIcon, null, endIcon, null)
            label.setTextColor(textColor.getColor(label.context))
            label.compoundDrawablePadding = dpToPx(marginStart, label.context.resources)
            label.isActivated = active
            label.visibility = View.VISIBLE
            label.text = title
            label.tag = tag
            return label
        }

        // Binds chips at consecutive indices. Children past the last bound index are set GONE, not
        // removed, so later binds can reuse them. For example, with four old labels, a bind of one
        // thread and one reaction fills indices 1 and 2 and hides 3 and 4.
        private fun bindLabels(item: ReactionsItem, thread: ThreadTaskData?) {
            val context = itemView.context
            // labels start after the layout's first child
            var index = 1
            // The thread chip pairs the message count with its plural word. An unread count above
            // zero switches the text color and adds an end icon.
            thread?.let {
                bindLabel(
                    index = index++,
                    marginStart = 6,
                    tag = "thread",
                    title = "${it.messagesCount} ${context.resources.getQuantityString(StringIds.threadMessages, it.messagesCount)}",
                    active = false,
                    textColor = if (it.unreadMessagesCount > 0) ColorRes.e else ColorRes.f,
                    startIcon = DrawableRes.F.getTintedDrawable(context, ColorRes.e),
                    endIcon = if (it.unreadMessagesCount > 0) DrawableRes.c.getTintedDrawable(context) else null
                )
            }
            // A chip is active when the current user is among its reactors. With the default
            // currentUserId of -1, no chip is active unless a reaction carries that id.
            item.reactionUsers.forEach { (reaction, users) ->
                bindLabel(
                    index = index++,
                    0,
                    reaction,
                    "$reaction ${users.size}",
                    active = users.contains(item.currentUserId),
                    textColor = ColorRes.f,
                    startIcon = null,
                    endIcon = null
                )
            }
            while (index < layout.childCount) {
                (layout.getChildAt(index) as? TextView)?.visibility = View.GONE
                ++index
            }
        }

        // Each value emitted by the thread data flow triggers a full rebind, so thread counts
        // update without a new item.
        override fun onItemAttached(item: ReactionsItem) {
            item.thread?.threadData?.let { threadData ->
                collectSafely(flow = threadData, tag = "thread") { bindLabels(item, it) }
            }
        }

        override fun bindView(item: ReactionsItem, payloads: List<Any>) {
            // Reads the thread data's current value so that chips appear at once, without waiting
            // for the collection started on attach.
            bindLabels(item, item.thread?.threadData?.value)
        }

        override fun unbindView(item: ReactionsItem) {
            super.unbindView(item)
            // Clears drawables and click listeners on every TextView child, hidden ones included.
            // bindLabel sets both again on the next bind.
            layout.children.filterIsInstance<TextView>().forEach {
                it.setCompoundDrawablesRelative(null, null, null, null)
                it.setOnClickListener(null)
            }
        }

        override fun onClick(view: View?) {
            val tag = view?.tag
            val item = toItem()
            if (tag == null || item == null)
                return
            // The tag set in bindLabel picks the action: "thread" opens the thread by chat and
            // thread id, and any other tag is a reaction code. Whether the user reacted is checked
            // against the raw reactions list.
            when (tag as String) {
                "thread" -> item.thread?.let {
                    threadClickListener(it.chatId, it.threadId)
                }
                else -> {
                    val isReactedByUser = item.reactions
                        .any { it.code == tag && it.userId == item.currentUserId }
                    reactionClickListener(tag, isReactedByUser, item.task.message)
                }
            }
        }
    }

    companion object {
        /**
         * onBind matches the exact ReactionHolder class only, so the hook skips every other
         * holder. attachEvent just stores both callbacks on the holder, where onClick calls them.
         */
        fun create(reactionClicked: (code: String, reactedByUser: Boolean, message: Message) -> Unit,
                   threadClicked: (chatId: Long, threadId: Long) -> Unit): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    if (viewHolder::class.java == ReactionHolder::class.java)
                        return (viewHolder as ReactionHolder).itemView
                    return null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as ReactionHolder
                    viewHolder.reactionClickListener = reactionClicked
                    viewHolder.threadClickListener = threadClicked
                }
            }
    }
}
