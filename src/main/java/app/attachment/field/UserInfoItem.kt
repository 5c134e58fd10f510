/*
 * Builds one line of styled text naming the user linked to a client, organization or product, and
 * shows it in a LinkifyTextView list row. Each factory appends the formatted StringIds.userLink
 * text and marks the trailing user name as bold and as a link to the app scheme's user URL. It
 * then appends the creation date when there is one and freezes the result. Link clicks are wired
 * up separately: LinkBinding attaches a LinkClickListener to each Holder, and the listener passes
 * the bound item's user to openUser when the URL has the user prefix.
 */
package app.attachment.field

import adapter.ItemAdapter
import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFeatures
import app.items3.DecoratedItem
import co.quateto.core.ui.view.LinkifyTextView
import com.belbero.model.contact.Client
import com.belbero.model.contact.Organization
import com.belbero.model.product.Product
import com.belbero.model.user.User
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.listeners.EventHook
import res.ItemTypes
import res.Layouts
import res.StringIds

class UserInfoItem(
    val spannedInfo: Spanned,
    val user: User
) : DecoratedItem<UserInfoItem.Holder>() {
    private val layoutId = Layouts.userInfo
    private val itemType = ItemTypes.userInfo
    override val layoutRes: Int
        get() {
            return layoutId
        }

    override val type: Int get() {
        return itemType
    }

    override fun getViewHolder(v: View): Holder {
        return Holder(v)
    }

    class Holder(view: View) : ItemAdapter.ViewHolder<UserInfoItem>(view) {
        /**
         * The whole item view is the text view, so the layout root must be a LinkifyTextView or
         * this cast throws.
         */
        val textView = view as LinkifyTextView
        override fun bindView(item: UserInfoItem, payloads: List<Any>) {
            textView.text = item.spannedInfo
        }

        override fun unbindView(item: UserInfoItem) {
        }
    }

    companion object {
        fun createFromClient(
            context: Context,
            client: Client,
            user: User
        ): UserInfoItem {
            val info = SpannableStringBuilder()

            val userName = user.displayName

            // Only the client variant starts with the order number: a hash sign, the number, then
            // a comma and a space.
            info.append('#').append(client.formatOrderNumber).append(", ")
            info.append(context.getString(StringIds.userLink, userName))
            // Both spans cover the last userName.length characters, which assumes the resource
            // string ends with the name; with a 3-character name and 20 characters so far, the
            // span runs from 17 to 20. The exclusive end keeps the date appended later from
            // turning bold or becoming part of the link.
            info.setSpan(
                StyleSpan(Typeface.BOLD),
                info.length - userName.length,
                info.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The URL carries the user id, but a click only tests its prefix and opens the item's
            // own user.
            info.setSpan(
                URLSpan("${AppFeatures.scheme}://user/${user.id}"),
                info.length - userName.length,
                info.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            client.createdAt?.let {
                info.append(", ")
                info.append(it.toString("dd.MM.yyyy"))
            }

            // Copies the builder's text and spans into an immutable SpannedString.
            val spannable = SpannedString(info)

            return UserInfoItem(spannable, user)
        }


        fun createFromOrganization(context: Context, organization: Organization, user: User): UserInfoItem {
            val info = SpannableStringBuilder()

            val userName = user.displayName

            info.append(context.getString(StringIds.userLink, userName))
            info.setSpan(StyleSpan(Typeface.BOLD), info.length - userName.length, info.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            info.setSpan(URLSpan("${AppFeatures.scheme}://user/${user.id}"), info.length - userName.length, info.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            organization.createdAt?.let {
                info.append(", ")
                info.append(it.toString("dd.MM.yyyy"))
            }

            val spannable = SpannedString(info)

            return UserInfoItem(spannable, user)
        }

        fun createFromProduct(context: Context, product: Product, user: User): UserInfoItem {
            val info = SpannableStringBuilder()

            val userName = user.displayName

            info.append(context.getString(StringIds.userLink, userName))
            info.setSpan(StyleSpan(Typeface.BOLD), info.length - userName.length, info.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            info.setSpan(URLSpan("${AppFeatures.scheme}://user/${user.id}"), info.length - userName.length, info.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            info.append(", ")
            // Unlike for clients and organizations, the product date is always appended.
            info.append(product.createdAt.toString("dd.MM.yyyy"))

            val spannable = SpannedString(info)

            return UserInfoItem(spannable, user)
        }

        /**
         * Returns the hook to register with the adapter so that user links open through openUser.
         */
        fun linkClickBinder(openUser: (User) -> Unit): EventHook<DecoratedItem<*>> {
            return LinkBinding(openUser)
        }

        private class LinkClickListener(
            private val holder: Holder,
            private val openUser: (User) -> Unit
        ) : LinkifyTextView.OnLinkClickListener {
            override fun onLinkClick(v: TextView, url: String): Boolean {
                // The item is looked up when the link is clicked, not when the listener is
                // attached; with no item or a different URL, the click returns false to mark it
                // unhandled.
                val item = ItemAdapter.getHolderItem(holder) as UserInfoItem?

                return if (url.startsWith("${AppFeatures.scheme}://user/") && item != null) {
                    openUser(item.user)
                    true
                } else {
                    false
                }
            }
        }

        class LinkBinding(
            private val openUser: (User) -> Unit
        ) :
            CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // Exact class match: only UserInfoItem holders get a view, and returning null
                // skips attaching to any other holder.
                return if (viewHolder.javaClass == Holder::class.java) {
                    viewHolder.itemView
                } else {
                    null
                }
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val holder = viewHolder as Holder
                // The listener keeps the holder rather than an item, so it stays correct after the
                // holder is rebound.
                holder.textView.setOnLinkClickListener(LinkClickListener(holder, openUser))
            }
        }
    }
}
