package app.notification2

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.belbero.model.AvatarColor
import com.belbero.model.GlideImage
import java.util.Date

/**
 * Chat notification telling that the user was invited to a chat. Built only through fromData; a
 * payload missing text, title or chat_id yields null instead of an instance.
 */
class ChatInviteNotification private constructor(
    private val title: String,

    private val text: String,

    override val chatId: Long,

    override val senderId: Long,

    override val sender: String,

    override val avatarImage: GlideImage,

    override val date: Date,

    override val link: String,
) : ChatNotification() {

    /**
     * Shares the chat's id with its message notifications, so a later message replaces the invite.
     */
    override fun getNotificationId(): Int {
        return chatId.hashCode()
    }

    override fun getChannelId(): String {
        return "chats"
    }

    override fun getTitle(context: Context): String {
        return title
    }

    override fun getText(context: Context): String {
        return text
    }

    override suspend fun createNotification(context: Context, notifications: List<ChatNotification>, me: Person): Notification {
        return NotificationCompat.Builder(
            context,
            "CHAT_CHANNEL_2"
        ).configureBuilder(context)
            .setGroup("GROUP_MESSAGES")
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(buildMessagingStyle(title, context, notifications, me))
            .build()
    }

    companion object {
        fun fromData(data: Map<String, String>): ChatInviteNotification? {
            val title = data["title"] ?: return null
            val text = data["text"] ?: return null
            val chatId = data["chat_id"]?.toLongOrNull() ?: return null

            // The inviter is optional; without one the invite is shown under its title.
            val sender = data["sender"] ?: title
            val senderId = data["sender_id"]?.toLongOrNull() ?: -1L
            val senderColor = data["sender_color"] ?: AvatarColor.DEFAULT.codename
            val senderLetters = data["sender_letters"] ?: "?"
            val senderAvatar = data["sender_avatar"] ?: ""

            return ChatInviteNotification(
                title = title,
                text = text,
                chatId = chatId,
                senderId = senderId,
                sender = sender,
                avatarImage = GlideImage(senderAvatar, senderLetters, AvatarColor.from(senderColor)),
                date = Date(),
                link = data["link_url"] ?: "",
            )
        }
    }
}
