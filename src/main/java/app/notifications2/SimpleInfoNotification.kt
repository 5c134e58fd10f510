/*
 * Builds a text-only info notification that always opens MainActivity with a new
 * OptionalTypeHolder; the companion create requires both title and text in the data map and
 * returns null otherwise.
 */
package app.notifications2

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import co.quateto.core.MainActivity
import app.notification.BaseNotificationBuilder
import app.parcel.OptionalTypeHolder
import app.ui.ContextUtils

class SimpleInfoNotification(
    private val title: String,
    private val text: String,
) : BaseNotificationBuilder() {

    override suspend fun buildNotification(context: Context): Notification {
        // Posts on InfoNotification's channel constant rather than on one of its own.
        val builder = NotificationCompat.Builder(context, InfoNotification.CHANNEL).configureBuilder(context).apply {
            setContentTitle(title)
            setContentText(text)

            setStyle(NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(text))
        }
        return builder.build()
    }

    override fun createContentIntent(context: Context): Intent {
        return MainActivity.createIntent(context, OptionalTypeHolder())
    }

    override fun getNotificationId(): Int {
        // The id comes from title and text together, so the same pair always maps to the same id.
        return ContextUtils.hashCodeOf(title, text)
    }

    override fun getChannelId(): String = "info"

    companion object {
        fun create(data: Map<String, String>): SimpleInfoNotification? {
            val title = data["title"] ?: return null
            val text = data["text"] ?: return null
            return SimpleInfoNotification(
                title = title,
                text = text,
            )
        }
    }
}
