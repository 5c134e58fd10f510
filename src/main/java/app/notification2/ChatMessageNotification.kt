/*
 * Turns one push payload, given as a string map, into a chat-message notification and renders it
 * together with the other pending notifications of the same chat. fromData checks and parses the
 * map, and createNotification then builds a grouped NotificationCompat notification. Its style,
 * reply action and read action depend on whether the chat is personal, a channel or has a parent
 * entity. getNotificationId is derived from chatId, so later messages of one chat post under the
 * same id, and the list passed in supplies every message shown.
 */
package app.notification2

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import app.parcel.EntityLink
import app.parcel.GlideHolder
import app.res.PluralIds
import app.res.StringIds
import app.ui.isApi24
import co.quateto.core.MainActivity
import co.quateto.core.model.ParentEntityType
import com.belbero.model.AvatarColor
import com.belbero.model.GlideImage
import com.belbero.model.message.MessageKind
import java.util.Date

class ChatMessageNotification private constructor(
    private val text: String,

    private val messageId: Long,

    private val personal: Boolean,

    private val parentType: ParentEntityType?,
    private val parentId: Long?,

    override val chatId: Long,

    val chatName: String,

    val avatar: String?,

    override val senderId: Long,

    override val sender: String,

    override val avatarImage: GlideImage,

    override val date: Date,

    override val link: String,

    val isChannel: Boolean,
) : ChatNotification() {

    override fun createContentIntent(context: Context): Intent {
        // parentId is used only for thread parents. Otherwise, or when it is null, -1 is passed.
        // For example, THREAD with parentId 42 gives EntityLink(chatId, 42, messageId), while a
        // null parentType gives EntityLink(chatId, -1, messageId).
        val parent = parentId.takeIf { parentType == ParentEntityType.THREAD } ?: -1L
        return MainActivity.createIntent(
            context,
            deeplink = EntityLink(chatId, parent, messageId)
        )
    }

    override fun getNotificationId(): Int {
        // The same chatId always maps to the same Int, so a newer message updates the posted
        // notification for that chat instead of adding a second one.
        return chatId.hashCode()
    }

    override suspend fun createNotification(context: Context, notifications: List<ChatNotification>, me: Person): Notification {
        // The count covers the whole list, so three pending notifications select the plural form
        // for 3.
        val numMessages = notifications.size
        val countText = context.resources.getQuantityString(
            PluralIds.ID_MESSAGE_COUNT,
            numMessages, numMessages
        )

        // Thread titles carry only the count; all other chats put chatName in front of it.
        val title = if (parentType == ParentEntityType.THREAD)
            context.getString(StringIds.ID_THREAD_TITLE, countText)
        else
            context.getString(StringIds.ID_CHAT_TITLE, chatName, countText)

        // GROUP_ALERT_CHILDREN makes alerts come from the child notifications in GROUP_MESSAGES
        // rather than from a group summary.
        val builder = NotificationCompat.Builder(
            context,
            "CHAT_CHANNEL_2"
        ).configureBuilder(context)
            .setGroup("GROUP_MESSAGES")
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentTitle(title)
            .setContentText(text)

        // The personal flag of this instance picks the style, but the messages come from every
        // entry in notifications.
        val style = if (!personal)
            buildMessagingStyle(title, context, notifications, me)
        else
            personalChatStyle(title, context, notifications, me)

        builder.setStyle(style)

        // Actions are added only on API 24 and above; older versions get only the chat avatar as a
        // large icon.
        if (isApi24()) {

            if (!this.isChannel) {
                builder.addAction(
                    buildReplyAction(
                        context,
                        messageKind = MessageKind.USER
                    )
                )
            }

            // A parent that is not a thread ends the build without a read action. Threads and
            // chats without a parent get one.
            if (parentType != null && parentType != ParentEntityType.THREAD) {
                return builder.build()
            }

            builder.addAction(buildReadAction(context))

            return builder.build()
        } else if (avatar != null) {

            // When the bitmap cannot be loaded, the notification is built without a large icon.
            val largeIcon = GlideHolder.loadAvatarBitmap(avatar)
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon)
            }

            return builder.build()
        }

        return builder.build()
    }

    override fun getChannelId(): String {
        return "chats"
    }

    override fun getTitle(context: Context): String {
        return if (personal)
            context.getString(
                StringIds.ID_PERSONAL_MESSAGE,
                sender,
                text
            )
        else
            context.getString(
                StringIds.ID_GROUP_MESSAGE,
                chatName, sender, text
            )
    }

    override fun getText(context: Context): String {
        return text
    }

    companion object {
        fun fromData(data: Map<String, String>): ChatMessageNotification? {
            // A missing text, chat_id, chat_name, sender or sender_id returns null. A non-numeric
            // chat_id or message_id throws from toLong, whereas a bad sender_id returns null
            // through toLongOrNull.
            val text = data["text"] ?: return null
            val messageId = data["message_id"]?.toLong() ?: -1L
            val personal = data["personal"]?.toBoolean() ?: false

            val chatId = data["chat_id"]?.toLong() ?: return null
            val chatName = data["chat_name"] ?: return null
            val avatar = data["avatar"]

            val sender = data["sender"] ?: return null
            val senderId = data["sender_id"]?.toLongOrNull() ?: return null
            val senderColor = data["sender_color"] ?: AvatarColor.DEFAULT.codename
            val senderLetters = data["sender_letters"] ?: "?"
            val senderAvatar = data["sender_avatar"] ?: ""

            val link = data["link_url"] ?: ""

            // toBoolean on a nullable string is true only for "true", ignoring case, so a missing
            // key gives false.
            val isChannel = data["channel"].toBoolean()

            // The name is uppercased before valueOf, so "thread" resolves to THREAD. An unknown
            // name is caught by runCatching and gives null.
            val parentType = data["chat_parent_entity_type"]
                ?.let { runCatching { ParentEntityType.valueOf(it.uppercase()) }.getOrNull() }
            val parentId = data["chat_parent_entity_id"]?.toLongOrNull()

            // An empty chat_name falls back to the sender's name. The date is the time of parsing,
            // not a value from the payload.
            return ChatMessageNotification(
                text = text,
                messageId = messageId,
                personal = personal,
                parentType = parentType,
                parentId = parentId,
                chatId = chatId,
                chatName = chatName.ifEmpty { sender },
                avatar = avatar,
                senderId = senderId,
                sender = sender,
                avatarImage = GlideImage(senderAvatar, senderLetters, AvatarColor.from(senderColor)),
                date = Date(),
                link = link,
                isChannel = isChannel,
            )
        }
    }
}
