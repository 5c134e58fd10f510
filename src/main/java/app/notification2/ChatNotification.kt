/*
 * Shared base for chat notifications: it builds the MessagingStyle, the deeplink and the broadcast
 * actions, while subclasses supply chat identity, sender, text and link. Both style builders add
 * one message per list entry, each with a Person keyed by senderId and an avatar icon loaded
 * through GlideHolder. The delete, read and reply intents all target NotificationBroadcastReceiver
 * and carry chatId and getChannelId as extras, with link as the data Uri. The read and reply
 * intents are wrapped in PendingIntents whose request code is chatId.hashCode.
 */
package app.notification2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.net.toUri
import app.notification.BaseNotificationBuilder
import app.notification.getImmutableFlag
import app.notification.getMutableFlag
import app.parcel.EntityLink
import app.parcel.GlideHolder
import app.res.DrawableIds
import app.res.StringIds
import co.quateto.core.MainActivity
import co.quateto.core.misc.notifications.NotificationBroadcastReceiver
import com.belbero.model.GlideImage
import com.belbero.model.message.MessageKind
import java.util.Date

/**
 * Every chat notification kind is a subclass; all are rendered through createNotification with
 * the full list for one chat.
 */
abstract class ChatNotification : BaseNotificationBuilder() {

    abstract val chatId: Long

    /**
     * Used as the Person key, so messages with the same senderId are attributed to one
     * participant.
     */
    abstract val senderId: Long
    /**
     * date.time supplies each message's timestamp in milliseconds.
     */
    abstract val date: Date
    abstract val sender: String
    abstract val avatarImage: GlideImage

    /**
     * Parsed into the data Uri of every broadcast intent. Intent matching compares data, so
     * different links yield distinct PendingIntents even with the same request code.
     */
    abstract val link: String

    abstract fun getTitle(context: Context): String

    abstract fun getText(context: Context): String

    override suspend fun buildNotification(context: Context): Notification {
        // The single-notification path is blocked; callers must go through createNotification.
        throw IllegalAccessException("Use createNotification(Context, List, Person)")
    }

    /**
     * Marks the conversation as a group. It is open so subclasses can replace it, unlike
     * personalChatStyle.
     */
    protected open suspend fun buildMessagingStyle(
        title: String,
        context: Context,
        notifications: List<ChatNotification>,
        me: Person
    ): NotificationCompat.MessagingStyle {
        val style =
            NotificationCompat.MessagingStyle(me)
                .setConversationTitle(title)
                .setGroupConversation(true)

        // Messages are added in list order; an empty list gives a style with no messages.
        for (notification in notifications) {

            val text = notification.getText(context)
            val timestamp = notification.date.time

            val person = Person.Builder()
                .setName(notification.sender)
                .setKey(notification.senderId.toString())
                .setIcon(
                    GlideHolder.loadAvatarIconCompat(notification.avatarImage, context)
                )
                .build()

            style.addMessage(text, timestamp, person)
        }
        return style

    }

    /**
     * Identical to buildMessagingStyle except that setGroupConversation is false, as for
     * one-to-one chats.
     */
    protected suspend fun personalChatStyle(
        title: String,
        context: Context,
        notifications: List<ChatNotification>,
        me: Person
    ): NotificationCompat.MessagingStyle {
        val style =
            NotificationCompat.MessagingStyle(me)
                .setConversationTitle(title)
                .setGroupConversation(false)

        for (notification in notifications) {

            val text = notification.getText(context)
            val timestamp = notification.date.time

            val person = Person.Builder()
                .setName(notification.sender)
                .setKey(notification.senderId.toString())
                .setIcon(
                    GlideHolder.loadAvatarIconCompat(notification.avatarImage, context)
                )
                .build()

            style.addMessage(text, timestamp, person)
        }
        return style
    }

    /**
     * The default deeplink opens only the chat. ChatMessageNotification overrides it to add the
     * parent and message ids.
     */
    override fun createContentIntent(context: Context): Intent {
        return MainActivity.createIntent(
            context,
            deeplink = EntityLink(chatId)
        )
    }

    override fun createActionIntent(context: Context): Intent {
        return Intent(context, NotificationBroadcastReceiver::class.java).apply {
            action = "org.koin.android.ACTION_DELETE"
            data = link.toUri()
            putExtra("org.koin.android.EXTRA_TYPE", getChannelId())
            putExtra("org.koin.android.EXTRA_ID", chatId)
        }
    }


    private fun createReadIntent(context: Context): Intent {
        return Intent(context, NotificationBroadcastReceiver::class.java).apply {
            data = Uri.parse(link)
            action = "com.belbero.notifications.ACTION_READ"
            putExtra("org.koin.android.EXTRA_ID", chatId)
            putExtra("org.koin.android.EXTRA_TYPE", getChannelId())
        }
    }

    /**
     * putExtra returns the same Intent, so run yields the configured Intent.
     */
    private fun buildReplyIntent(context: Context, messageKind: MessageKind): Intent {
        return Intent(context, NotificationBroadcastReceiver::class.java).run {
            data = link.toUri()
            action = "com.belbero.notifications.ACTION_REPLY"
            putExtra("org.koin.android.EXTRA_ID", chatId)
            putExtra("org.koin.android.EXTRA_TYPE", getChannelId())
            putExtra("org.koin.android.EXTRA_KIND", messageKind.value)
        }
    }


    /**
     * With FLAG_UPDATE_CURRENT and a request code from chatId, a new notification for the same
     * chat and link replaces the extras of the existing read PendingIntent.
     */
    protected fun buildReadAction(context: Context): NotificationCompat.Action {
        val pending =
            PendingIntent.getBroadcast(
                context,
                chatId.hashCode(),
                createReadIntent(context),
                getImmutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT
            )

        return NotificationCompat.Action.Builder(
            DrawableIds.ID_ACTION_ICON,
            context.getString(StringIds.ID_MARK_AS_READ),
            pending
        )
            .build()
    }

    /**
     * The PendingIntent must be mutable because the system inserts the RemoteInput reply text into
     * the intent when it is sent.
     */
    protected fun buildReplyAction(
        context: Context,
        messageKind: MessageKind = MessageKind.USER
    ): NotificationCompat.Action {

        // The receiver has to read the typed reply under the same "KEY_TEXT_REPLY" key.
        val remoteInput =
            RemoteInput.Builder("KEY_TEXT_REPLY")
                .setLabel(context.getString(StringIds.ID_REPLY))
                .build()

        val pending =
            PendingIntent.getBroadcast(
                context,
                chatId.hashCode(),
                buildReplyIntent(context, messageKind),
                getMutableFlag() or PendingIntent.FLAG_UPDATE_CURRENT
            )
        return NotificationCompat.Action.Builder(
            DrawableIds.ID_ACTION_ICON,
            context.getString(StringIds.ID_REPLY),
            pending
        )
            .addRemoteInput(remoteInput)
            .build()
    }


    /**
     * Implementations receive all pending notifications of one chat plus the local user as me, and
     * return the rendered notification.
     */
    abstract suspend fun createNotification(
        context: Context,
        notifications: List<ChatNotification>,
        me: Person
    ): Notification

    companion object
}
