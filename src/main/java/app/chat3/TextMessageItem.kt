/*
 * Renders one message's content as markdown in a single TextView row, which the factory uses for
 * SYSTEM, DEAL and TASK messages. The Spanned content is parsed once, at construction unless it is
 * passed in, and reused on every bind.
 */
package app.chat3

import com.mikepenz.fastadapter.FastAdapter
import android.text.Spanned
import android.view.View
import android.widget.TextView
import app.items3.DecoratedItem
import app.items3.DecorationHolder
import app.items3.Decorations
import app.items3.DecorationDiff
import app.task.MessageTask
import io.noties.markwon.Markwon
import messenger.IdRes
import messenger.IntRes

/**
 * Text-only message row rendered with Markwon.
 */
internal class TextMessageItem(
    private val messageTask: MessageTask,
    override val flags: Int,
    private val markwon: Markwon,
    private val content: Spanned = markwon.toMarkdown(messageTask.message.content),
    override var decorations: Decorations = Decorations(),
) : DecoratedItem<TextMessageItem.TextMessageHolder>(), ChatRowItem, DecorationHolder {

    override val type: Int = IdRes.textMessageType
    override val layoutRes: Int = IntRes.textMessageLayout

    override val task: MessageTask get() = messageTask

    /**
     * Passes on the parsed content and the current decorations, so a flag change never reparses
     * the markdown.
     */
    override fun withFlags(newFlags: Int): TextMessageItem {
        return TextMessageItem(task, newFlags, markwon, content, decorations)
    }

    /**
     * The message id is the row id, and each such message yields exactly one text row.
     */
    override fun generateId(): Long = task.message.id

    override fun getViewHolder(v: View): TextMessageHolder = TextMessageHolder(v)

    override fun containsDecoration(decorations: Decorations): Boolean {
        return DecorationDiff.replaceDecorations(this, decorations)
    }

    internal class TextMessageHolder(itemView: View) : FastAdapter.ViewHolder<TextMessageItem>(itemView) {
        /**
         * The layout root itself must be a TextView; any other root fails this cast when the
         * holder is created.
         */
        private val textPaneView: TextView = itemView as TextView

        override fun bindView(item: TextMessageItem, payloads: List<Any>) {
            // Only sets the already parsed spans, so binding does no markdown parsing.
            item.markwon.setParsedMarkdown(textPaneView, item.content)
        }

        override fun unbindView(item: TextMessageItem) = Unit
    }
}
