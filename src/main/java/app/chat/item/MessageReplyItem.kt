/*
 * Builds the chat row for a reply: the parent message's author and content, plus up to two status
 * icons. The item holds the message task, a flags bitmask, the ParentSource and its decorations,
 * and withFlags rebuilds it with new flags. Holder.bindView turns the payloads into a bit set,
 * redraws the status icons only when the STATUS bit is set, and then fills the text by collecting
 * the parent source's flow.
 */
package app.chat.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.MessageFlags.addFlag
import app.chat3.MessageFlags.hasFlag
import app.chat3.MessageItemFactory
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.items3.DecorationDiff.replaceDecorations
import app.task.MessageTask
import app.task.ParentSource
import app.ui.ContextUtils.hashCodeLong
import app.ui.hashCodeOf
import kotlinx.coroutines.flow.filterNotNull
import messenger.IdRes
import messenger.IntRes
import messenger.ToastMessage

class MessageReplyItem(

    private val messageTask: MessageTask,
    override val flags: Int,
    val parentMessageTask: ParentSource,
    override var decorations: Decorations,

) : DecoratedItem<MessageReplyItem.Holder>(), ChatRowItem, DecorationHolder {

    override val type: Int = IdRes.message_reply_item
    override val layoutRes: Int = IntRes.item_message_reply

    override val task: MessageTask get() = messageTask

    override fun equals(other: Any?): Boolean {
        // Decorations and the message uuid are not compared; two reply items match when their
        // message tasks hold equal parent tasks and their flags are equal.
        return other === this || (other is MessageReplyItem
                && other.messageTask.parentMessageTask == messageTask.parentMessageTask
                && other.flags == flags)
    }

    override fun hashCode(): Int {
        return hashCodeOf(parentMessageTask.parentId, messageTask.uuid, flags)
    }

    override fun generateId(): Long {
        // The row id uses only the parent id and the message uuid, so a copy with new flags or
        // decorations keeps the same list identity.
        return hashCodeLong(parentMessageTask.parentId, messageTask.uuid)
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    override fun withFlags(flags: Int): MessageReplyItem {
        // Every other field is passed through unchanged, including the same decorations reference.
        return MessageReplyItem(messageTask, flags, parentMessageTask, decorations)
    }

    override fun containsDecoration(decorations: Decorations): Boolean {
        return replaceDecorations(this, decorations)
    }

    class Holder(view: View) : CoroutineViewHolder<MessageReplyItem>(view) {

        private val parentText = itemView.findViewById<TextView>(IdRes.message_text)
        private val statusFirst = itemView.findViewById<ImageView>(IdRes.status_first)
        private val statusLast = itemView.findViewById<ImageView>(IdRes.status_last)

        private fun bindFlows(item: MessageReplyItem) {
            // Null emissions are dropped, so the text is left untouched until a parent arrives.
            // This runs on every bindView call, whatever payload bits are set.
            collectSafely(item.parentMessageTask.observe(scope).filterNotNull(), "parentMessage") { parentMessage ->
                    parentText.text = with(parentText.context) {
                        // A user id of -1 marks a parent message without a known author
                        if (parentMessage.user.id == -1L) {
                            getString(ToastMessage.unknown_parent_message)
                        } else buildSpannedString {
                            bold { append(parentMessage.user.displayName) }
                            append(": ")
                            append(parentMessage.formatContent(this@with))
                        }
                    }
                }
        }

        override fun bindView(item: MessageReplyItem, payloads: List<Any>) {
            // No payloads means a full bind. Otherwise the counts of every ItemCounter payload are
            // merged with addFlag, starting from 0, and other payloads are ignored. ALL here is
            // only STATUS (2), so a full bind and a STATUS payload redraw the same parts.
            val counter = if (payloads.isEmpty()) ALL
            else payloads.fold(0) { acc, any ->
                if (any is ItemCounter) addFlag(acc, any.count) else acc
            }
            if (hasFlag(counter, STATUS)) {
                // The SPECIAL bit (1024) in the item's flags picks iconsForFlags; without it
                // iconsForNonSpecial is used.
                val icons = if (hasFlag(item.flags, SPECIAL))
                    MessageItemFactory.iconsForFlags(item.flags, itemView.context)
                else
                    MessageItemFactory.iconsForNonSpecial(item.flags, itemView.context)

                statusFirst.apply {
                    val icon = icons.firstOrNull()
                    setImageDrawable(icon)
                    visibility = if (icon != null) View.VISIBLE else View.GONE
                }
                statusLast.apply {
                    val last = icons.lastOrNull()
                    // The last icon is hidden when it equals the first. For [a] only statusFirst
                    // shows a, for [a, b] both show, and an empty list hides both. Icons between
                    // the first and the last are never shown.
                    val icon = if (last == icons.firstOrNull()) null else last
                    setImageDrawable(icon)
                    visibility = if (icon != null) View.VISIBLE else View.GONE
                }
            }
            bindFlows(item)
        }
    }

    companion object {
        private const val STATUS = 2
        private const val ALL = STATUS
        private const val SPECIAL = 1024
    }
}
