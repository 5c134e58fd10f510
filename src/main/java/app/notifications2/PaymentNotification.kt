/*
 * Builds a plain long-text payment notification from a title and text, always opening MainActivity
 * at a PaymentDestination and supplying no action intent. The companion create returns null unless
 * both title and text are present in the data map.
 */
package app.notifications2

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import co.quateto.core.MainActivity
import app.notification.BaseNotificationBuilder
import parcel.PaymentDestination
import app.ui.ContextUtils

class PaymentNotification(
    private val title: String,
    private val text: String,
) : BaseNotificationBuilder() {

    override suspend fun buildNotification(context: Context): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL).configureBuilder(context).apply {
            setContentTitle(title)
            setContentText(text)

            // Long-text style lets the full text show when the notification is expanded.
            setStyle(NotificationCompat.BigTextStyle()
                .bigText(text))
        }
        return builder.build()
    }

    override fun createContentIntent(context: Context): Intent {
        return MainActivity.createIntent(context, PaymentDestination())
    }

    override fun createActionIntent(context: Context): Intent? {
        return null
    }

    override fun getNotificationId(): Int {
        // Identical title and text yield the same id, so a repeat of the same message gets the id
        // of the earlier one.
        return ContextUtils.hashCodeOf(title, text)
    }

    override fun getChannelId(): String = "info"

    companion object {
        private const val CHANNEL = "PAYMENT_CHANNEL"

        fun create(data: Map<String, String>): PaymentNotification? {
            val title = data["title"] ?: return null
            val text = data["text"] ?: return null
            return PaymentNotification(
                title = title,
                text = text,
            )
        }
    }
}
