package app.notification2

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.notification.BaseNotificationBuilder
import app.parcel.EntityLink
import co.quateto.core.MainActivity

/**
 * Reminder about a deal left without activity. Tapping it opens that deal.
 */
class AbandonedDealNotification private constructor(
    private val dealId: Long,
    private val title: String,
    private val text: String,
) : BaseNotificationBuilder() {

    override suspend fun buildNotification(context: Context): Notification {
        return NotificationCompat.Builder(context, "ABANDONED_DEAL_CHANNEL")
            .configureBuilder(context)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
            .build()
    }

    override fun createContentIntent(context: Context): Intent {
        return MainActivity.createIntent(context, EntityLink(dealId))
    }

    /**
     * Keyed by deal id, so a repeat for the same deal replaces the earlier one.
     */
    override fun getNotificationId(): Int {
        return dealId.hashCode()
    }

    override fun getChannelId(): String = "abandoned_deal"

    companion object {
        /**
         * Returns null when deal_id is missing or not a number, or title or text is absent.
         */
        fun fromData(data: Map<String, String>): AbandonedDealNotification? {
            val dealId = data["deal_id"]?.toLongOrNull() ?: return null
            val title = data["title"] ?: return null
            val text = data["text"] ?: return null
            return AbandonedDealNotification(dealId, title, text)
        }
    }
}
