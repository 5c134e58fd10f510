/*
 * Posts and cancels Android notifications for chats, inbox messages and single notices, keeping
 * in-memory lists of the active chat and inbox notifications so that each conversation and its
 * group summary can be rebuilt. Chat and inbox work is launched through launchLocked with its own
 * mutex, and the summary helpers throw unless that mutex is locked. Posting adds to a list,
 * reposts the affected notification with all its entries, then posts a summary once more than one
 * entry exists. Deleting cancels the matching entries, then either cancels the summary or reposts
 * it for the rest.
 */
package app.notifications

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import app.coroutines.launchLocked
import app.notification.BaseNotificationBuilder
import app.notification2.ChatNotification
import app.notification2.ChatSummaryNotification
import app.notifications3.InboxMessageNotification
import app.notifications3.InboxSummaryNotification
import app.parcel.GlideHolder
import app.res.StringIds
import app.user.UserRepository
import co.quateto.core.misc.CoreMarker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class NotificationProvider(
    private val context: Context,
    private val userRepository: UserRepository,
) : CoreMarker {

    /**
     * Every coroutine started by this class runs here, on Dispatchers.Default and off the main
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    private val channelsHolder = ChannelHelper(context)
    private val notificationManager = NotificationManagerCompat.from(context)

    // Chat notifications
    private val chatNotifications = mutableListOf<ChatNotification>()
    /**
     * Guards chatNotifications, a plain mutable list, so that adding, filtering and removing
     * entries never interleave between coroutines.
     */
    private val chatMutex = Mutex()

    // Inbox notifications
    private val inboxNotifications = mutableListOf<InboxMessageNotification>()
    private val inboxMutex = Mutex()

    /**
     * Refreshes the user on every call, so each post waits for the repository. A blank display
     * name, such as "  ", falls back to the localized string, and the person key is the user id as
     * text.
     */
    private suspend fun getSelf(): Person {
        val user = userRepository.refreshUsers()
        val key = user.id.toString()
        val name = user.displayName.takeIf { !it.isBlank() }
            ?: context.getString(StringIds.fallback_self_username)
        return Person.Builder()
            .setKey(key)
            .setName(name)
            .setIcon(GlideHolder.loadAvatarIconCompat(user.glideImage(), context))
            .build()
    }

    private suspend fun postChatSummaryNotification() {
        // The summary reads chatNotifications, so the caller must already hold chatMutex.
        if (!chatMutex.isLocked) throw IllegalAccessException("Mutex must be locked")

        val summary = ChatSummaryNotification(chatNotifications)
        notificationManager.notify(
            summary.getChannelId(),
            summary.getNotificationId(),
            summary.buildNotification(context)
        )
    }

    // A chatId of -1 deletes all chat notifications
    fun deleteChatNotification(chatId: Long) = scope.launchLocked(chatMutex) {
        // The -1 check matches every entry, so the whole list is selected.
        val toDelete = chatNotifications.filter { chatId == it.chatId || chatId == -1L }
        toDelete.forEach {
            notificationManager.cancel("chats", it.getNotificationId())
        }

        chatNotifications.removeAll(toDelete)
        if (chatNotifications.isEmpty()) {
            // The chat summary is cancelled with tag "chats" and id 0, which must match what the
            // summary is posted under.
            notificationManager.cancel("chats", 0)
        } else {
            // Some chats remain, so the summary is rebuilt from the entries left.
            postChatSummaryNotification()
        }
    }

    fun cancelNotification(notificationId: Long, tag: String = "leads") {
        // The Long id becomes an Int through hashCode, which gives 42 for 42L. Ids posted
        // elsewhere must map the same way to be cancelled here. Singles are posted with their
        // channel id as tag ("leads" for e-mails, calls and leads), so the same tag cancels them.
        notificationManager.cancel(tag, notificationId.hashCode())
    }

    fun initNotificationChannels() {
        scope.launch {
            channelsHolder.initNotificationChannels()
        }
    }

    fun postChatNotification(
        notification: ChatNotification,
    ) = scope.launchLocked(chatMutex) {
        chatNotifications.add(notification)
        // The filter runs after the add, so the rebuilt notification includes the new message
        // together with every earlier message of the same chat.
        val notifications = chatNotifications.filter { it.chatId == notification.chatId }
        val self = getSelf()
        val notif = notification.createNotification(context, notifications, self)
        notificationManager.notify(
            notification.getChannelId(),
            notification.getNotificationId(),
            notif,
        )
        // The count spans all chats, so two messages from one chat already trigger a summary.
        if (chatNotifications.size > 1) {
            postChatSummaryNotification()
        }
    }

    // A chatId of -1 deletes all inbox notifications
    fun deleteInboxNotification(chatId: Long) = scope.launchLocked(inboxMutex) {
        val toDelete = inboxNotifications.filter { chatId == it.chatId || chatId == -1L }
        toDelete.forEach {
            // The inbox entries are cancelled under the tag "inbox", and the summary below uses
            // the same tag.
            notificationManager.cancel("inbox", it.getNotificationId())
        }

        inboxNotifications.removeAll(toDelete)
        if (inboxNotifications.isEmpty()) {
            notificationManager.cancel("inbox", 0)
        } else {
            postInboxSummaryNotification()
        }
    }

    private suspend fun postInboxSummaryNotification() {
        if (!inboxMutex.isLocked) throw IllegalAccessException("Mutex must be locked")

        val summary = InboxSummaryNotification(inboxNotifications)
        notificationManager.notify(
            summary.getChannelId(),
            summary.getNotificationId(),
            summary.buildNotification(context)
        )
    }

    fun postInboxNotification(
        notification: InboxMessageNotification,
    ) = scope.launchLocked(inboxMutex) {
        inboxNotifications.add(notification)
        // Like the chat path, the new entry is included, so the notification lists every message
        // stored for this inboxId.
        val notifications = inboxNotifications.filter { it.inboxId == notification.inboxId }
        val self = getSelf()
        val notif = notification.createNotification(context, notifications, self)
        notificationManager.notify(
            notification.getChannelId(),
            notification.getNotificationId(),
            notif,
        )
        if (inboxNotifications.size > 1) {
            postInboxSummaryNotification()
        }
    }

    fun postSingleNotification(
        notification: BaseNotificationBuilder,
    ) = scope.launch {
        val notif = notification.buildNotification(context)
        // Notifications whose channel is not registered are dropped without any error.
        if (channelsHolder.isChannelRegistered(notif)) {
            notificationManager.notify(
                notification.getChannelId(),
                notification.getNotificationId(),
                notification.buildNotification(context)
            )
        }
    }
}
