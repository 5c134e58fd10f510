/*
 * Builds a list row that shows a prompt followed by a bold, accent-coloured action, and sends taps
 * on that action to a callback. createItem assembles the styled text once, and the view holder
 * only puts it into a LinkifyTextView. createDelegate returns an event hook that attaches only to
 * ConfirmEmailViewHolder rows. The hook installs a LinkClickListener that reacts only to the
 * CONFIRM_EMAIL_LINK target. The hook has to be registered with the adapter before taps on the
 * action can reach the callback.
 */
package app.user.edit

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.quateto.core.ui.view.LinkifyTextView
import app.items3.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import util.resolveColor

/**
 * The constructor is private, so createItem is the only way to get an instance with correctly
 * styled text.
 */
class ConfirmEmailItem private constructor(private val text: CharSequence) : DecoratedItem<ConfirmEmailItem.ConfirmEmailViewHolder>() {

    override val layoutRes: Int = R.layout.item_confirm_email
    override val type: Int = R.id.item_confirm_email

    override fun getViewHolder(v: View): ConfirmEmailViewHolder {
        return ConfirmEmailViewHolder(v)
    }

    class ConfirmEmailViewHolder(
        itemView: View
    ) : FastAdapter.ViewHolder<ConfirmEmailItem>(itemView) {
        /**
         * The layout's root view must itself be a LinkifyTextView, otherwise this cast throws when
         * the holder is created.
         */
        val textView: LinkifyTextView = itemView as LinkifyTextView

        override fun unbindView(item: ConfirmEmailItem) {}

        override fun bindView(item: ConfirmEmailItem, payloads: List<Any>) {
            textView.setText(item.text)
        }
    }

    companion object {

        /**
         * The same string is the URLSpan target in createItem and the value matched in
         * onLinkClick, so both must stay equal.
         */
        private val CONFIRM_EMAIL_LINK = "profileEdit:confirmEmail"

        private class LinkClickListener(
            val confirmEmail: () -> Unit
        ) : LinkifyTextView.OnLinkClickListener {
            override fun onLinkClick(
                textView: TextView,
                link: String
            ): Boolean {
                if (link == CONFIRM_EMAIL_LINK) {
                    confirmEmail()
                }
                // Returns true only for the confirm link, so any other link in the text is
                // reported as not handled by this listener.
                return link == CONFIRM_EMAIL_LINK
            }
        }

        fun createDelegate(
            confirmEmail: () -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // Compares exact classes, so subclasses of ConfirmEmailViewHolder are not
                    // matched, and returning null leaves other rows without this hook.
                    return if (viewHolder.javaClass == ConfirmEmailViewHolder::class.java) {
                        (viewHolder as ConfirmEmailViewHolder).itemView
                    } else {
                        null
                    }
                }

                /**
                 * Each attach creates a new listener that wraps the same confirmEmail callback.
                 */
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    (viewHolder as ConfirmEmailViewHolder).textView.setOnLinkClickListener(LinkClickListener(confirmEmail))
                }
            }
        }

        fun createItem(context: Context): ConfirmEmailItem {
            val builder = SpannableStringBuilder()
                .append(context.getString(R.string.confirm_email_text))
                .append(' ')
            val spans = arrayOf<Any>(
                URLSpan(CONFIRM_EMAIL_LINK),
                StyleSpan(Typeface.BOLD),
                ForegroundColorSpan(resolveColor(R.attr.colorAccent, context))
            )
            // Start is taken after the prompt and the space, so the spans cover only the action
            // text; a 10-character prompt gives start 11.
            val start = builder.length
            builder.append(context.getString(R.string.confirm_email_action))
            // All three spans share one range, so the action is at once a link, bold and
            // accent-coloured.
            for (span in spans) {
                builder.setSpan(span, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            // Turns the builder into an immutable SpannedString, so the item's text cannot change
            // after creation.
            return ConfirmEmailItem(SpannedString.valueOf(builder))
        }
    }
}
