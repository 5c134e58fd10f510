/*
 * Shows a user's avatar, name and subtitle with up to three buttons, and keeps the avatar's online
 * indicator and the subtitle in step with an online-state flow. Each item asks the OnlineProvider
 * for that flow once, when it is built. The holder fills the fixed fields in bindView, then
 * collects the flow through onItemAttached. Clicks are wired by ClickEventHook, which handles only
 * holders whose class is exactly UserProfileHolder. Its listeners look up the holder's current
 * item when the click happens, and they call the matching callback only if that item shows the
 * button.
 */
package app.items2

import adapter.ItemAdapter
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.deals.list.R
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.hashCodeOf
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.google.android.material.button.MaterialButton
import com.belbero.model.user.User
import com.mikepenz.fastadapter.listeners.CustomEventHook

class UserProfileItem(
    val user: User,
    onlineProvider: OnlineProvider,
    private val showOpenFull: Boolean = true,
    private val showOpenChat: Boolean = true,
    private val showOverflow: Boolean = false,
) : DecoratedItem<UserProfileItem.UserProfileHolder>() {

    /**
     * Fetched once per item instance and left out of equals and hashCode, so two equal items may
     * hold different flows.
     */
    val onlineFlow = onlineProvider.isOnline(user.id)

    override val type = R.id.userProfileType
    override val layoutRes = R.layout.user_profile

    class UserProfileHolder(view: View) : CoroutineViewHolder<UserProfileItem>(view) {
        private val avatarView = view.findViewById<AvatarImageView>(R.id.avatar)
        private val nameView = view.findViewById<TextView>(R.id.name)
        private val subtitleView = view.findViewById<TextView>(R.id.subtitle)
        val openChatButton = view.findViewById<MaterialButton>(R.id.openChat)
        val openFullButton = view.findViewById<MaterialButton>(R.id.openFull)
        val overflowButton = view.findViewById<MaterialButton>(R.id.overflow)

        override fun onItemAttached(item: UserProfileItem) {
            // Each emitted state updates the online indicator. The subtitle is replaced with
            // last-online text only when the user has no status, so a status set in bindView is
            // kept.
            collectSafely(item.onlineFlow, "online") { isOnline ->
                avatarView.online = isOnline

                if (item.user.status == null) {
                    subtitleView.text = item.user.lastOnline(subtitleView.context, isOnline)
                }
            }
        }

        override fun bindView(item: UserProfileItem, payloads: List<Any>) {
            avatarView.avatar = item.user.glideImage()
            nameView.text = item.user.displayName
            // A null status leaves the subtitle empty until the online flow emits and fills in the
            // last-online text.
            subtitleView.text = item.user.status?.format()

            openChatButton.isVisible = item.showOpenChat
            openFullButton.isVisible = item.showOpenFull
            overflowButton.isVisible = item.showOverflow

            // Called here so that collecting the online flow starts after the fixed fields are
            // bound.
            onItemAttached(item)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true

        if (other !is UserProfileItem)
            return false

        // Two items are equal only when they have the same user, all three button flags match, and
        // hasSameContent holds.
        return other.user == user
                && other.showOpenChat == showOpenChat
                && other.showOpenFull == showOpenFull
                && other.showOverflow == showOverflow
                && other.hasSameContent(this)
    }

    override fun hashCode(): Int {
        return hashCodeOf(user, showOpenChat, showOpenFull, showOverflow)
    }

    /**
     * The user's id is used directly, so a row keeps its id when only the button flags change.
     */
    override fun generateId(): Long {
        return user.id
    }

    override fun getViewHolder(v: View): UserProfileHolder {
        return UserProfileHolder(v)
    }

    companion object {
        /**
         * Every callback is optional, and a missing one turns that button's click into a no-op.
         */
        fun createClickHook(
            onOpenFull: ((UserProfileItem) -> Unit)? = null,
            onOpenChat: ((UserProfileItem) -> Unit)? = null,
            onOverflow: ((UserProfileItem) -> Unit)? = null
        ) : CustomEventHook<DecoratedItem<*>> = ClickEventHook(onOpenFull, onOpenChat, onOverflow)

        class ClickEventHook(
            private val onOpenFull: ((UserProfileItem) -> Unit)?,
            private val onOpenChat: ((UserProfileItem) -> Unit)?,
            private val onOverflow: ((UserProfileItem) -> Unit)?
        ) : CustomEventHook<DecoratedItem<*>>() {

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // The check compares exact classes, so a subclass of UserProfileHolder gets no
                // view and no listeners.
                if (viewHolder::class.java == UserProfileHolder::class.java)
                    return (viewHolder as UserProfileHolder).itemView

                return null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                // Relies on onBind having returned a view only for UserProfileHolder.
                val holder = viewHolder as UserProfileHolder
                // Each listener keeps the holder rather than an item, so a recycled holder reports
                // whichever item it holds at click time.
                holder.openFullButton.setOnClickListener(OpenFullClickListener(holder, onOpenFull))
                holder.openChatButton.setOnClickListener(OpenChatClickListener(holder, onOpenChat))
                holder.overflowButton.setOnClickListener(OverflowClickListener(holder, onOverflow))
            }
        }

        private class OpenFullClickListener(
            private val holder: UserProfileHolder,
            private val onOpenFull: ((UserProfileItem) -> Unit)?
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // A click is dropped when the holder has no item, and the callback runs only while
                // the item shows the open-full button.
                val item = ItemAdapter.getHolderItem(holder) as UserProfileItem? ?: return

                if (item.showOpenFull)
                    onOpenFull?.invoke(item)
            }
        }

        private class OpenChatClickListener(
            private val holder: UserProfileHolder,
            private val onOpenChat: ((UserProfileItem) -> Unit)?
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // This works like the open-full listener, but is gated on showOpenChat.
                val item = ItemAdapter.getHolderItem(holder) as UserProfileItem? ?: return

                if (item.showOpenChat)
                    onOpenChat?.invoke(item)
            }
        }

        private class OverflowClickListener(
            private val holder: UserProfileHolder,
            private val onOverflow: ((UserProfileItem) -> Unit)?
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                // This works like the open-full listener, but is gated on showOverflow.
                val item = ItemAdapter.getHolderItem(holder) as UserProfileItem? ?: return

                if (item.showOverflow)
                    onOverflow?.invoke(item)
            }
        }
    }
}
