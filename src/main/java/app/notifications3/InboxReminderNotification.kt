/*
 * Builds a plain reminder notification for one inbox from a push data map, shown with the title
 * and full text as expandable big text. parse requires text, title and a numeric inbox_id and
 * returns null otherwise. Tapping opens MainActivity targeted at that inbox, and no action intent
 * is supplied.
 */
package app.notifications3

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.callrecord.InboxCallTarget
import app.notification.BaseNotificationBuilder
import app.ui.ContextUtils
import co.quateto.core.MainActivity

class InboxReminderNotification(
    private val text: String,
    private val title: String,
    private val inboxId: Long
) : BaseNotificationBuilder() {

    override fun getChannelId(): String {
        return "inbox_reminder"
    }

    override suspend fun buildNotification(context: Context): Notification {
        // BigTextStyle repeats the title and text so the whole text is readable when expanded,
        // while the collapsed view shows the same pair.
        return NotificationCompat.Builder(context, "INBOX_CHANNEL")
            .configureBuilder(context)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
            .build()
    }

    override fun createContentIntent(context: Context): Intent {
        val target = InboxCallTarget(inboxId)
        return MainActivity.createIntent(context, target)
    }

    override fun createActionIntent(context: Context): Intent? = null

    /**
     * Derived from inboxId alone, the same input InboxMessageNotification passes to hashCodeOf for
     * its id.
     */
    override fun getNotificationId() = ContextUtils.hashCodeOf(inboxId)


    companion object {
        fun parse(data: Map<String, String>): InboxReminderNotification? {
            val text = data["text"] ?: return null
            val title = data["title"] ?: return null
            val inboxId = data["inbox_id"]?.toLongOrNull() ?: return null
            return InboxReminderNotification(text, title, inboxId)
        }
    }
}
