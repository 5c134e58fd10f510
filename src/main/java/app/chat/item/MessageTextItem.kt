/*
 * Builds the chat row for a plain text message: Markwon-rendered content, up to two status icons
 * and a lightning badge. getChangePayload compares two items and packs each changed aspect into an
 * ItemCounter bit. Holder.bindView then redraws only the parts whose bits are set, or all parts
 * when there are no payloads. The holder installs a BetterLinkMovementMethod on the text view, and
 * the hook returned by createLinkMover later attaches a click listener to it that hands tapped
 * URLs to a callback.
 */
package app.chat.item

import android.text.Spannable
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat3.ChatRowItem
import app.chat3.ItemCounter
import app.chat3.MessageFlags.addFlag
import app.chat3.MessageFlags.addFlagIf
import app.chat3.MessageFlags.hasFlag
import app.chat3.MessageItemFactory
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.items3.DecorationDiff.replaceDecorations
import app.task.MessageTask
import app.ui.ContextUtils.hashCodeLong
import app.ui.hashCodeOf
import com.mikepenz.fastadapter.listeners.CustomEventHook
import io.noties.markwon.Markwon
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import com.belbero.model.message.MessageKind
import messenger.DrawableRes
import messenger.IdRes
import messenger.IntRes

class MessageTextItem(

    private val messageTask: MessageTask,
    override val flags: Int,
    private val markwon: Markwon,
    private val content: Spanned,
    private val lightning: Boolean,
    override var decorations: Decorations,

    ) : DecoratedItem<MessageTextItem.Holder>(), ChatRowItem, DecorationHolder {

    override val type: Int = IdRes.message_text_item
    override val layoutRes: Int = IntRes.item_message_text

    override val task: MessageTask get() = messageTask

    override fun equals(other: Any?): Boolean {
        // The rendered content Spanned and the decorations are not compared; only the message
        // task, its content and lightning, this item's lightning and its flags decide equality.
        return other === this || (other is MessageTextItem
                && other.messageTask == messageTask
                && other.messageTask.message.content == messageTask.message.content
                && other.messageTask.message.lightning == messageTask.message.lightning
                && other.lightning == lightning
                && other.flags == flags)
    }

    override fun hashCode(): Int {
        // Inside with, the names resolve against the message first, then against this item.
        return with(messageTask.message) { hashCodeOf(content, lightning, flags) }
    }

    override fun generateId(): Long {
        // The id mixes the fixed tag "text" with the uuid, so it stays the same while the content,
        // lightning or flags of that message change.
        return hashCodeLong("text", messageTask.uuid)
    }

    override fun getChangePayload(other: DecoratedItem<*>): ItemCounter {
        var counter = 0
        if (other is MessageTextItem) {
            // Each differing aspect sets its own bit. If only the flags changed, the counter is
            // STATUS (2) and bindView redraws only the status icons. An item of another type
            // yields 0, and then nothing is redrawn.
            counter = addFlagIf(counter, other.content != content, TEXT)
            counter = addFlagIf(counter, other.messageTask.message.lightning != messageTask.message.lightning, LIGHTNING)
            counter = addFlagIf(counter, other.lightning != lightning, USER_LIGHTNING)
            counter = addFlagIf(counter, other.flags != flags, STATUS)
        }
        return ItemCounter(counter)
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    override fun withFlags(flags: Int): MessageTextItem {
        return MessageTextItem(messageTask, flags, markwon, content, lightning, decorations)
    }

    override fun containsDecoration(decorations: Decorations): Boolean {
        return replaceDecorations(this, decorations)
    }

    class Holder(itemView: View) : CoroutineViewHolder<MessageTextItem>(itemView) {

        val textView = itemView.findViewById<TextView>(IdRes.message_text)
        private val lightning = itemView.findViewById<ImageView>(IdRes.lightning)
        private val statusFirst = itemView.findViewById<ImageView>(IdRes.status_first)
        private val statusLast = itemView.findViewById<ImageView>(IdRes.status_last)

        init {
            val movementMethod = BetterLinkMovementMethod.newInstance()
            textView.movementMethod = movementMethod
            // Every touch goes through onLinkTouch, so link handling comes before the parent row
            // sees the event.
            textView.setOnTouchListener { view, motionEvent ->
                val movMethod = movementMethod
                return@setOnTouchListener onLinkTouch(movMethod, view, motionEvent)
            }
        }

        // Touches that hit no link are passed on to the parent view
        private fun onLinkTouch(
            movementMethod: BetterLinkMovementMethod,
            view: View,
            motionEvent: MotionEvent
        ): Boolean {
            val textView = view as TextView
            // The cast requires the text to already be a Spannable when a touch arrives.
            return if (movementMethod.onTouchEvent(
                    textView,
                    textView.text as Spannable,
                    motionEvent
                )
            )
                true
            else view.getParent() is View
                    && (view.getParent() as View).onTouchEvent(motionEvent)

        }

        override fun bindView(item: MessageTextItem, payloads: List<Any>) {
            // With no payloads, ALL is 2|4|8|16 = 30, so every part is redrawn. Otherwise the
            // counts of the ItemCounter payloads are merged with addFlag, starting from 0.
            val counter = if (payloads.isEmpty()) ALL
            else payloads.fold(0) { acc, any ->
                if (any is ItemCounter) addFlag(acc, any.count) else acc
            }
            if (hasFlag(counter, STATUS)) {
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
                    // The last icon is hidden when it equals the first. [a] shows only a, [a, b]
                    // shows both, and an empty list hides both views.
                    val icon = if (last == icons.firstOrNull()) null else last
                    setImageDrawable(icon)
                    visibility = if (icon != null) View.VISIBLE else View.GONE
                }
            }
            if (hasFlag(counter, TEXT))
                item.markwon.setParsedMarkdown(textView, item.content)

            if (hasFlag(counter, LIGHTNING) || hasFlag(counter, USER_LIGHTNING)) {
                // Visibility is recomputed when either lightning bit is set. The badge shows only
                // for USER messages that carry the message lightning or this item's lightning.
                lightning.apply {
                    visibility = if ((item.messageTask.message.lightning || item.lightning)
                        && item.messageTask.message.kind == MessageKind.USER
                    ) View.VISIBLE else View.GONE
                }
            }
            if (hasFlag(counter, LIGHTNING) && item.messageTask.message.lightning)
                lightning.setImageResource(DrawableRes.ic_lightning)

            // This runs after the message-lightning icon. When both flags hold and both bits are
            // set, the user-lightning drawable ends up shown.
            if (hasFlag(counter, USER_LIGHTNING) && item.lightning && item.messageTask.message.kind == MessageKind.USER)
                lightning.setImageResource(DrawableRes.ic_user_lightning)
        }
    }

    companion object {
        private const val STATUS = 2
        private const val TEXT = 4
        private const val LIGHTNING = 8
        private const val USER_LIGHTNING = 16
        private const val ALL = STATUS or TEXT or LIGHTNING or USER_LIGHTNING
        private const val SPECIAL = 1024

        /**
         * Returns a FastAdapter event hook. metaLink receives every URL tapped inside a text row
         * that the hook is attached to.
         */
        fun createLinkMover(metaLink: (String) -> Unit): CustomEventHook<DecoratedItem<*>> {
            return LinkTouchHandler(metaLink)
        }

        private class LinkTouchHandler(private val metaLink: (String) -> Unit) :
            CustomEventHook<DecoratedItem<*>>() {

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // An exact class match means only MessageTextItem holders are hooked; any other
                // holder yields null.
                return if (viewHolder::class.java == Holder::class.java) {
                    viewHolder.itemView
                } else null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val holder = viewHolder as Holder
                lateinit var movementMethod: BetterLinkMovementMethod
                (holder.textView.movementMethod as? BetterLinkMovementMethod)?.also {
                    movementMethod = it
                } ?: return
                movementMethod.setOnLinkClickListener(UrlClickListener(metaLink))
            }
        }

        private class UrlClickListener(
            private val metaLink: (String) -> Unit,
        ) : BetterLinkMovementMethod.OnLinkClickListener {

            override fun onClick(view: TextView?, url: String): Boolean {
                metaLink(url)
                // Returning true tells BetterLinkMovementMethod the click was handled, so its
                // default link handling is skipped.
                return true
            }
        }
    }
}
