/*
 * Shows a block of text with clickable links as one row in a FastAdapter list of DecoratedItem
 * rows. The item holds the text and its alignment, and the holder copies both onto the row's
 * LinkifyTextView on each bind. A companion factory builds an event hook that routes link taps to
 * a callback from the caller. Identity and equality both depend on the prompt text.
 */
package app.deals.list

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.items3.DecoratedItem
import app.ui.ContextUtils
import co.quateto.core.ui.view.LinkifyTextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook

class LinkifyTextItem(
    private val prompt: CharSequence,
    private val textAlignment: Int = View.TEXT_ALIGNMENT_CENTER
) : DecoratedItem<LinkifyTextItem.LinkifyTextHolder>() {
    override val type = AppUtils.LINKIFY_TEXT_TYPE
    override val layoutRes = LayoutIds.LINKIFY_TEXT

    /**
     * Hashes only the prompt. Equal items must also have equal prompts, so they always share a
     * hash.
     */
    override fun hashCode(): Int {
        return ContextUtils.hashCodeOf(prompt)
    }

    /**
     * Two items with the same prompt get the same identifier, whatever their alignment.
     */
    override fun generateId(): Long {
        return ContextUtils.hashCodeLong(prompt)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // After the prompt, only hasSameContent is checked; textAlignment is not compared.
        return other is LinkifyTextItem && prompt == other.prompt && hasSameContent(other)
    }

    override fun getViewHolder(v: View): LinkifyTextHolder {
        return LinkifyTextHolder(v)
    }

    class LinkifyTextHolder(view: View) : FastAdapter.ViewHolder<LinkifyTextItem>(view) {
        /**
         * The layout's root view must itself be a LinkifyTextView, or building the holder throws a
         * ClassCastException.
         */
        val textView = view as LinkifyTextView

        override fun bindView(item: LinkifyTextItem, payloads: List<Any>) {
            textView.text = item.prompt
            textView.textAlignment = item.textAlignment
        }

        override fun unbindView(item: LinkifyTextItem) {}
    }

    companion object {
        fun createOnLinkClickHook(onLinkClick: (String) -> Unit): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Matches the exact class, so subclasses of LinkifyTextHolder are not hooked.
                    // Returning null leaves other rows without a listener.
                    return if (viewHolder.javaClass == LinkifyTextHolder::class.java) {
                        (viewHolder as LinkifyTextHolder).textView
                    } else null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    view as LinkifyTextView
                    viewHolder as LinkifyTextHolder

                    view.setOnLinkClickListener(object : LinkifyTextView.OnLinkClickListener {
                        // Passes the tapped link's text to the callback and always reports true.
                        override fun onLinkClick(view: TextView, text: String): Boolean {
                            onLinkClick(text)
                            return true
                        }
                    })
                }
            }
        }
    }
}
