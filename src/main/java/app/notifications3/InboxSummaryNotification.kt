/*
 * Builds the group summary for inbox message notifications, posted under the same GROUP_INBOX
 * group as each InboxMessageNotification. The collapsed text counts messages and distinct chats.
 * The expanded InboxStyle lists the titles of up to six messages. The tap target depends on how
 * many inboxes the messages span. The content PendingIntent is built directly, so
 * createContentIntent returns null, and createActionIntent supplies a delete intent for
 * NotificationBroadcastReceiver.
 */
package app.notifications3

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.callrecord.InboxCallTarget
import app.notification.BaseNotificationBuilder
import app.notification.getImmutableFlag
import app.parcel.OptionalTypeHolder
import app.res.PluralIds
import app.res.StringIds
import co.quateto.core.MainActivity
import co.quateto.core.misc.notifications.NotificationBroadcastReceiver

class InboxSummaryNotification(
    private val notifications: List<InboxMessageNotification>
) : BaseNotificationBuilder() {

    /**
     * A fixed id of 0, so posting again replaces the existing summary. It is also the request code
     * of the content PendingIntent.
     */
    override fun getNotificationId() = 0

    override fun getChannelId(): String {
        return "inbox"
    }

    override suspend fun buildNotification(context: Context): Notification {
        val inboxStyle = buildInboxStyle(context)
        // setOnlyAlertOnce keeps updates to an already shown summary from alerting again.
        // setGroupSummary makes this the summary of GROUP_INBOX.
        return NotificationCompat.Builder(context, "INBOX_CHANNEL")
            .configureBuilder(context)
            .setOnlyAlertOnce(true)
            .setContentTitle(context.getString(StringIds.INBOX_SUMMARY_TITLE))
            .setContentText(buildSummaryText(context))
            .setStyle(inboxStyle)
            .setGroup("GROUP_INBOX")
            .setGroupSummary(true)
            .build()
    }

    private fun buildSummaryText(context: Context): String {
        // Chats are counted as distinct chatIds. For example, five messages in chats 7, 7, 9, 9, 9
        // give 2 chats and 5 messages.
        val numberOfChats = notifications.groupBy { notification ->
            notification.chatId
        }.size
        val amountOfMessages = notifications.size

        val chatAmount = context.resources.getQuantityString(
            PluralIds.CHAT_AMOUNT, numberOfChats, numberOfChats
        )
        val messageAmount = context.resources.getQuantityString(
            PluralIds.MESSAGE_AMOUNT, amountOfMessages, amountOfMessages
        )

        return context.getString(StringIds.INBOX_SUMMARY_TEXT, messageAmount, chatAmount)
    }

    private fun buildInboxStyle(context: Context): NotificationCompat.InboxStyle {
        val inboxStyle = NotificationCompat.InboxStyle()
            .setBigContentTitle(context.getString(StringIds.INBOX_SUMMARY_TITLE))
            .setSummaryText(buildSummaryText(context))

        // Only the first six titles are listed. Any further messages appear only in the counts of
        // the summary text.
        notifications.take(6).forEach { notification ->
            inboxStyle.addLine(notification.getTitle(context))
        }

        return inboxStyle
    }

    override fun createContentPendingIntent(context: Context): PendingIntent {
        // When every message belongs to one inbox, the tap opens that inbox. Messages from several
        // inboxes, or an empty list (zero groups), fall back to a no-argument OptionalTypeHolder
        // target.
        val inboxTarget = notifications.groupBy { it.inboxId }.let {
            if (it.size == 1) {
                InboxCallTarget(it.keys.single())
            } else {
                OptionalTypeHolder()
            }
        }
        val notificationIntent = MainActivity.createIntent(context, inboxTarget)
        // FLAG_UPDATE_CURRENT updates an existing PendingIntent with the same request code, so the
        // tap target follows the latest set of messages.
        return PendingIntent.getActivity(
            context,
            getNotificationId(),
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or getImmutableFlag()
        )
    }

    override fun createContentIntent(context: Context): Intent? {
        return null
    }

    override fun createActionIntent(context: Context): Intent? {
        // Carries the delete action with type inbox and id -1 rather than the id of any single
        // message.
        return Intent(context, NotificationBroadcastReceiver::class.java).apply {
            action = "org.koin.android.ACTION_DELETE"
            putExtra(
                "org.koin.android.EXTRA_TYPE",
                "inbox"
            )
            putExtra("org.koin.android.EXTRA_ID", -1L)
        }
    }

    companion object
}
