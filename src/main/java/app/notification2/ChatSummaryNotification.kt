/*
 * Builds the grouped summary notification that stands in for several chat notifications. The same
 * counting text is used as the collapsed content text and as the summary of an inbox-style
 * expanded view that lists up to six titles. A tap opens MainActivity, aimed at one chat only when
 * every notification shares a chat id. Dismissal sends a broadcast to
 * NotificationBroadcastReceiver. The list passed in is only read, and each builder method works it
 * out again.
 */
package app.notification2

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.notification.BaseNotificationBuilder
import app.notification.getImmutableFlag
import app.parcel.EntityLink
import app.parcel.OptionalTypeHolder
import app.res.PluralIds
import app.res.StringIds
import co.quateto.core.MainActivity
import co.quateto.core.misc.notifications.NotificationBroadcastReceiver

class ChatSummaryNotification(
    private val notifications: List<ChatNotification>
) : BaseNotificationBuilder() {
    override fun getChannelId(): String = "chats"

    private fun buildInboxStyle(context: Context): NotificationCompat.InboxStyle {
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle(context.getString(StringIds.CHATS_TITLE))
            .setSummaryText(buildSummaryText(context))
        // Only the first six titles become lines, in list order; a shorter list adds one line for
        // each entry, and an empty list adds none.
        notifications.take(6).forEach { notification ->
            style.addLine(notification.getTitle(context))
        }
        return style
    }

    /**
     * setOnlyAlertOnce keeps a repost of this summary from sounding again while it is still shown,
     * and setGroupSummary marks it as the summary for the GROUP_MESSAGES group.
     */
    override suspend fun buildNotification(context: Context): Notification = NotificationCompat.Builder(context, "CHAT_CHANNEL_2")
        .configureBuilder(context)
        .setOnlyAlertOnce(true)
        .setContentTitle(context.getString(StringIds.CHATS_TITLE))
        .setContentText(buildSummaryText(context))
        .setStyle(buildInboxStyle(context))
        .setGroup("GROUP_MESSAGES")
        .setGroupSummary(true)
        .build()

    /**
     * Reposting with the fixed id 0 replaces the earlier summary, and the same value is the
     * PendingIntent request code below.
     */
    override fun getNotificationId(): Int = 0


    private fun buildSummaryText(context: Context): String {
        // Grouping by chatId counts distinct chats: five notifications from chats A, A, B, C, C
        // give chatCount 3 and messageCount 5.
        val chatCount = notifications.groupBy { it.chatId }.size
        val messageCount = notifications.size

        val chatsCountString = context.resources.getQuantityString(PluralIds.CHAT_AMOUNT, chatCount, chatCount)
        val messagesCountString = context.resources.getQuantityString(PluralIds.MESSAGE_AMOUNT, messageCount, messageCount)

        // The format gets the message phrase first and the chat phrase second, so CHATS_SUMMARY
        // must take its arguments in that order.
        return context.getString(StringIds.CHATS_SUMMARY, messagesCountString, chatsCountString)
    }

    /**
     * FLAG_UPDATE_CURRENT makes a repost with request code 0 swap in the new intent extras instead
     * of keeping the old ones.
     */
    override fun createContentPendingIntent(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        getNotificationId(),
        MainActivity.createIntent(
            context,
            notifications.groupBy { it.chatId }.let { chats ->
                if (chats.size == 1) EntityLink(chats.keys.first()) else OptionalTypeHolder()
            }
        ),
        PendingIntent.FLAG_UPDATE_CURRENT or getImmutableFlag()
    )

    /**
     * The receiver gets the delete action with type "chats" and id -1L under these extra keys, so
     * renaming a key here means the receiver must change too.
     */
    override fun createActionIntent(context: Context): Intent = Intent(context, NotificationBroadcastReceiver::class.java).apply {
        action = "org.koin.android.ACTION_DELETE"
        putExtra("org.koin.android.EXTRA_TYPE", "chats")
        putExtra("org.koin.android.EXTRA_ID", -1L)
    }

    /**
     * No plain Intent is given here, because the tap intent is built in full by
     * createContentPendingIntent.
     */
    override fun createContentIntent(context: Context): Intent? = null

    companion object
}
