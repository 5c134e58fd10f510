package app.discussions.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat5.ChatItem
import app.items3.CoroutineViewHolder
import app.items3.DecoratedItem
import app.ui.ContextUtils
import app.ui.TextUtils
import co.quateto.core.misc.OnlineProvider
import co.quateto.core.model.Chat
import co.quateto.core.ui.view.avatar.AvatarImageView
import co.quateto.gap.R
import io.noties.markwon.Markwon
import kotlinx.coroutines.flow.Flow

/**
 * One row of the chats list: a chat found as a chat, or (when [isPlainChat] is false) a chat found
 * by one of its messages in a message search. The texts are built once in [createItems].
 */
class DiscussionItem(
    val chat: Chat,
    val isPlainChat: Boolean,
    private val title: CharSequence,
    private val message: CharSequence,
    private val date: String?,
    /**
     * Online state of the other person of a personal chat; null for other chats.
     */
    private val onlineFlow: Flow<Boolean>?,
) : DecoratedItem<DiscussionItem.DiscussionViewHolder>() {

    /**
     * For a message search result this is the found message, the paging cursor of the next page.
     */
    val lastMessageId: Long?
        get() = chat.lastMessage?.id

    override val layoutRes: Int
        get() = R.layout.item_discussion

    override val type: Int
        get() = R.id.discussion_item

    override fun getViewHolder(v: View): DiscussionViewHolder {
        return DiscussionViewHolder(v)
    }

    /**
     * A chat and a message found in it are separate rows, so message results get the negated
     * message id.
     */
    override fun generateId(): Long {
        return if (isPlainChat) chat.id else -(lastMessageId ?: chat.id)
    }

    override fun hashCode(): Int {
        return ContextUtils.hashCodeOf(chat, isPlainChat, title.toString(), message.toString())
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DiscussionItem) return false

        return other.chat == chat &&
                other.isPlainChat == isPlainChat &&
                other.title.toString() == title.toString() &&
                other.message.toString() == message.toString()
    }

    class DiscussionViewHolder(view: View) : CoroutineViewHolder<DiscussionItem>(view) {
        private val avatarView: AvatarImageView = view.findViewById(R.id.avatarView)
        private val titleView: TextView = view.findViewById(R.id.titleView)
        private val messageView: TextView = view.findViewById(R.id.messageView)
        private val dateView: TextView = view.findViewById(R.id.dateView)
        private val pinView: ImageView = view.findViewById(R.id.pinView)
        private val mentionView: ImageView = view.findViewById(R.id.mentionView)
        private val unreadView: TextView = view.findViewById(R.id.unreadView)

        override fun onItemAttached(item: DiscussionItem) {
            item.onlineFlow?.let { flow ->
                collectSafely(flow, "online") {
                    avatarView.online = it
                }
            }
        }

        override fun bindView(item: DiscussionItem, payloads: List<Any>) {
            val chat = item.chat

            avatarView.avatar = chat.glideImage()
            avatarView.online = false
            titleView.text = item.title
            messageView.text = item.message
            dateView.text = item.date
            pinView.visibility = if (chat.favorited && item.isPlainChat) View.VISIBLE else View.GONE
            mentionView.visibility = if (chat.mentioned && item.isPlainChat) View.VISIBLE else View.GONE
            // Message search results show no counter; a chat without unread messages hides it.
            unreadView.visibility = if (chat.hasUnread() && item.isPlainChat) View.VISIBLE else View.GONE
            unreadView.text = chat.unreadMessagesCount.toString()
            // A muted chat shows its counter dimmed.
            unreadView.isEnabled = !chat.muted

            onItemAttached(item)
        }
    }

    companion object {

        /**
         * Rows for [list]: chats whose pinned flag is set are message search results. The query is
         * highlighted in the titles and message previews; markdown of the previews is rendered to
         * plain text by [markwon].
         */
        fun createItems(
            list: List<ChatItem>,
            userId: Long,
            query: String?,
            context: Context,
            onlineProvider: OnlineProvider,
            markwon: Markwon,
        ): List<DecoratedItem<*>> = list.map { chatItem ->
            val chat = chatItem.chat
            val interlocutor = chat.personalInterlocutor?.takeIf { chat.personal }

            DiscussionItem(
                chat = chat,
                isPlainChat = !chatItem.pinned,
                title = TextUtils.highlightText(chat.name, context, query),
                message = chat.formattedLastMessageContent(context, query, userId) {
                    markwon.toMarkdown(it).toString()
                },
                date = chat.lastMessageDateTime(context),
                onlineFlow = interlocutor?.let { onlineProvider.isOnline(it.id) },
            ).divider().setLeftOffset(72)
        }
    }
}
