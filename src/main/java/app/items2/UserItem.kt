/*
 * Builds and binds RecyclerView rows that show one user with an avatar, a name, a subtitle, a role
 * icon and an action button. The companion factories turn user lists into items, choosing the
 * subtitle mode, the role and whether the action is shown, and they set divider offsets. When a
 * row is rebound, getChangePayload hands bindView a DiffFlags so that only the changed parts are
 * redrawn. onItemAttached then collects the online and highlight flows, so setHighlight and online
 * changes reach an attached row without a rebind. The click hooks read the bound item back from
 * the holder.
 */
package app.items2

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import adapter.ItemAdapter
import app.deals.list.ActionButtonItem
import app.deals.list.DrawableDefaults
import app.deals.list.ItemColors
import app.deals.list.LayoutIds
import app.deals.list.R
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import res.AppColors
import app.ui.ContextUtils
import app.ui4.setTextColorRes
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.ui.view.avatar.AvatarImageView
import com.google.android.material.button.MaterialButton
import com.belbero.model.user.User
import com.mikepenz.fastadapter.listeners.CustomEventHook
import kotlinx.coroutines.flow.MutableStateFlow

class UserItem(
    val user: User,
    private val subtitleMode: SubtitleMode,
    private val chatRole: ChatRole,
    private val actionVisible: Boolean,
    onlineProvider: OnlineProvider
) : DecoratedItem<UserItem.UserItemHolder>() {

    enum class SubtitleMode { ONLINE, CONTACT }
    /**
     * A null iconRes belongs only to NONE, and bindView hides the role view for NONE, so no image
     * is needed.
     */
    enum class ChatRole(val iconRes: Int?) {
        NONE(null),
        EDITOR(DrawableDefaults.editorIcon),
        OWNER(DrawableDefaults.ownerIcon)
    }

    /**
     * The flow is fetched once when the item is built and is collected only while a holder is
     * attached.
     */
    private val onlineFlow = onlineProvider.isOnline(user.id)
    /**
     * Null means no background tint. Because a StateFlow keeps its latest value, a holder attached
     * later still shows the current highlight.
     */
    private val highlightFlow = MutableStateFlow<ColorStateList?>(null)

    override val layoutRes: Int
        get() = LayoutIds.userItem

    override val type: Int
        get() = R.id.userType

    override fun getViewHolder(v: View): UserItemHolder {
        return UserItemHolder(v)
    }

    /**
     * Passing false clears the tint rather than applying a neutral colour.
     */
    fun setHighlight(context: Context, highlight: Boolean) {
        highlightFlow.value = if (highlight) ContextUtils.getColorStateList(
            AppColors.highlight, context
        ) else null
    }

    /**
     * The user id serves as the stable id, so two items for the same user share an id.
     */
    override fun generateId(): Long {
        return user.id
    }

    /**
     * This covers the same three fields that equals compares directly, so equal items hash alike.
     * subtitleMode is left out of both.
     */
    override fun hashCode(): Int {
        return ContextUtils.hashCodeOf(user, chatRole, actionVisible)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is UserItem) return false

        return other.user == user &&
                other.chatRole == chatRole &&
                other.actionVisible == actionVisible &&
                other.hasSameContent(this)
    }

    /**
     * This casts newItem without a check, so it must be a UserItem. For example, if only
     * actionVisible flips, the result is DiffFlags(false, false, true) and bindView updates just
     * the button's visibility.
     */
    override fun getChangePayload(newItem: DecoratedItem<*>): Any {
        val user = newItem as UserItem
        return DiffFlags(
            userChanged = user.user != this.user,
            roleChanged = user.chatRole != this.chatRole,
            permissionChanged = user.actionVisible != this.actionVisible
        )
    }

    class UserItemHolder(view: View) : CoroutineViewHolder<UserItem>(view) {
        private val avatarView: AvatarImageView = view.findViewById(R.id.avatarView)
        private val titleView: TextView = view.findViewById(R.id.titleView)
        private val subtitleView: TextView = view.findViewById(R.id.subtitleView)
        private val roleView: ImageView = view.findViewById(R.id.chatRoleView)
        val actionButton: MaterialButton = view.findViewById(R.id.actionButton)

        /**
         * The online value drives the avatar's indicator, and the subtitle too, but only in ONLINE
         * mode. In CONTACT mode the subtitle is written by bindView instead.
         */
        override fun onItemAttached(item: UserItem) {
            collectSafely(item.highlightFlow, "highlight") {
                itemView.backgroundTintList = it
            }

            collectSafely(item.onlineFlow, "online") {
                avatarView.online = it
                if (item.subtitleMode == SubtitleMode.ONLINE) {
                    subtitleView.text = item.user.lastOnline(subtitleView.context, it)
                }
            }
        }

        override fun bindView(item: UserItem, payloads: List<Any>) {
            // A non-empty payload list whose first entry is a foreign payload skips binding
            // entirely.
            if (payloads.isNotEmpty() && payloads.first() !is DiffFlags)
                return

            // An empty payload list falls back to all-true flags, which gives a full bind. When
            // there are several payloads, only the last DiffFlags counts.
            val flags = (payloads.lastOrNull() as? DiffFlags) ?: DiffFlags()

            if (flags.userChanged) {
                avatarView.avatar = item.user.glideImage()
                titleView.text = item.user.nameWithStatus()
                titleView.setTextColorRes(
                    if (item.user.suspended) ItemColors.suspended
                    else ItemColors.normal
                )
                if (item.subtitleMode == SubtitleMode.CONTACT) {
                    subtitleView.text = item.user.contact(subtitleView.context)
                }
            }

            if (flags.roleChanged) {
                item.chatRole.iconRes?.let(roleView::setImageResource)
                roleView.visibility = when (item.chatRole != ChatRole.NONE) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
            }

            if (flags.permissionChanged) {
                actionButton.visibility = when (item.actionVisible) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
            }

            // The flows are collected again after every bind that gets past the payload check.
            onItemAttached(item)
        }
    }

    /**
     * Every flag defaults to true, so a default instance means a full redraw.
     */
    private class DiffFlags(
        val userChanged: Boolean = true,
        val roleChanged: Boolean = true,
        val permissionChanged: Boolean = true
    )

    companion object {

        /**
         * compareValues places a null before any non-null value.
         */
        private val BY_DISPLAY_NAME = Comparator<UserItem> { o1, o2 ->
            compareValues(o1.user.displayName, o2.user.displayName)
        }

        /**
         * Every row gets a left-indented divider. The last row's divider is turned off and given a
         * bottom offset of 88. An empty list is returned unchanged.
         */
        fun createUserItems(
            users: List<User>,
            onlineProvider: OnlineProvider
        ): List<DecoratedItem<*>> = users
            .map { UserItem(it, SubtitleMode.ONLINE, ChatRole.NONE, true, onlineProvider) }
            .onEach { it.divider().setLeftOffset(72) }
            .also { it.lastOrNull()?.divider(false)?.setBottomOffset(88) }

        /**
         * Roles apply only in discussions, and the owner check runs before the manager check.
         * Because && binds tighter than ||, the action shows in any deal chat, or else when the
         * current user owns the chat and the row is someone else. For example, with owner 5 and
         * current user 5, row 7 shows it and row 5 does not. No row here gets the end-of-list
         * divider change.
         */
        fun createChatItems(
            users: List<User>,
            onlineProvider: OnlineProvider,
            chat: Chat,
            currentUserId: Long
        ): List<DecoratedItem<*>> = users.map {
            UserItem(
                user = it,
                subtitleMode = SubtitleMode.ONLINE,
                chatRole = if (chat.isDiscussion && chat.ownerId == it.id) ChatRole.OWNER
                else if (chat.isDiscussion && it.id in chat.managerIds) ChatRole.EDITOR else ChatRole.NONE,
                actionVisible = chat.isDeal || currentUserId == chat.ownerId && it.id != chat.ownerId,
                onlineProvider = onlineProvider
            ).divider().setLeftOffset(72)
        }

        /**
         * The current user's own row hides the action.
         */
        fun createContactItems(
            users: List<User>,
            onlineProvider: OnlineProvider,
            currentUserId: Long
        ): List<DecoratedItem<*>> = users
            .map {
                UserItem(
                    user = it,
                    subtitleMode = SubtitleMode.CONTACT,
                    chatRole = ChatRole.NONE,
                    actionVisible = it.id != currentUserId,
                    onlineProvider = onlineProvider
                )
            }
            .onEach { it.divider().setLeftOffset(72) }
            .also { it.lastOrNull()?.divider(false)?.setBottomOffset(88) }

        /**
         * The tap always calls onClick. A long press or a tap on the action button calls onActions
         * only when actionVisible is true. A long press reports the event as handled only in that
         * case, and returns false when no item is bound.
         */
        fun createClickBinder(
            onClick: (UserItem) -> Unit,
            onActions: (UserItem) -> Unit
        ) = object : CustomEventHook<DecoratedItem<*>>() {

            // The exact class is compared, so subclasses of UserItemHolder get no hook.
            override fun onBind(viewHolder: RecyclerView.ViewHolder) =
                if (viewHolder.javaClass == UserItemHolder::class.java) {
                    (viewHolder as UserItemHolder).itemView
                } else null

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val holder = viewHolder as UserItemHolder

                // getHolderItem can give null for a holder with no bound item; the click is then
                // ignored.
                view.setOnClickListener { (ItemAdapter.getHolderItem(holder) as UserItem?)?.let(onClick) }
                view.setOnLongClickListener {
                    (ItemAdapter.getHolderItem(holder) as UserItem?)
                        ?.let { if (it.actionVisible) onActions(it); it }
                        ?.actionVisible ?: false
                }
                holder.actionButton.setOnClickListener {
                    (ItemAdapter.getHolderItem(holder) as UserItem?)
                        ?.let { if (it.actionVisible) onActions(it); }
                }
            }
        }

        /**
         * The owner takes priority over the editor list. The action shows only when the current
         * user is the owner, and never on their own row. The last row gets a bottom offset of 8,
         * not 88.
         */
        fun createEditorItems(
            users: List<User>,
            onlineProvider: OnlineProvider,
            currentUserId: Long,
            ownerId: Long,
            editorIds: List<Long>
        ): List<DecoratedItem<*>> = users.map { user ->
            UserItem(
                user = user,
                subtitleMode = SubtitleMode.ONLINE,
                chatRole = if (user.id == ownerId) ChatRole.OWNER else
                    if (user.id in editorIds) ChatRole.EDITOR else ChatRole.NONE,
                actionVisible = currentUserId == ownerId && user.id != currentUserId,
                onlineProvider = onlineProvider
            )
        }.onEach { it.divider().setLeftOffset(72) }
            .also { it.lastOrNull()?.divider(false)?.setBottomOffset(8) }

        /**
         * The action button header comes first. Contact actions show only when there is more than
         * one user, so a single contact has no action.
         */
        fun createContactItemsWithHeader(
            users: List<User>,
            onlineProvider: OnlineProvider,
            @IdRes menuId: Int,
            @ColorInt iconTint: Int?
        ): List<DecoratedItem<*>> {
            // topShadow and a top offset of 8 are applied to the header.
            val header = listOf(
                ActionButtonItem.create(menuId, iconTint)
                    .topShadow(true)
                    .setTopOffset(8)
            )

            val contacts = users
                .map { UserItem(it, SubtitleMode.CONTACT, ChatRole.NONE, users.size > 1, onlineProvider) }
                .onEach { it.divider().setLeftOffset(72) }
                .also { it.lastOrNull()?.divider(false)?.setBottomOffset(88) }

            return header + contacts
        }

    
        /**
         * Row tap and long press of user rows; other rows get no hook.
         */
        fun create(onClick: (UserItem) -> Unit, onLongClick: (UserItem) -> Unit): CustomEventHook<DecoratedItem<*>> =
            object : CustomEventHook<DecoratedItem<*>>() {
                // The safe cast ignores rows that are not UserItems. A long press returns true
                // whenever a UserItem was found, because let on a Unit-returning callback yields
                // non-null.
                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    view.setOnClickListener { (ItemAdapter.getHolderItem(viewHolder) as? UserItem)?.let(onClick) }
                    view.setOnLongClickListener { (ItemAdapter.getHolderItem(viewHolder) as? UserItem)?.let(onLongClick) != null }
                }

                // An is check is used here, so subclasses of UserItemHolder are hooked, unlike in
                // createClickBinder.
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                    viewHolder.takeIf { it is UserItemHolder }?.itemView
            }
    }

}
