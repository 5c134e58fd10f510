/*
 * Push notification for an email, built from push data, whose tap opens the main screen keyed by
 * the email id.
 */
package app.notifications4

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.parcel.LongKeyParcel
import co.quateto.core.MainActivity

class EmailNotification(
	val emailId: Long,
	val title: String,
	val text: String
) : BaseNotification() {

	/**
	 * The id derives from the email id, so repeated notifications for the same email share one id
	 * instead of a time-based one.
	 */
	override fun getNotificationId(): Int {
		return emailId.hashCode()
	}

	override suspend fun buildNotification(context: Context): Notification {
		val builder = NotificationCompat.Builder(context, "EMAIL_CHANNEL")

		return builder.configureBuilder(context)
			.setContentTitle(title)
			.setContentText(text)
			.setStyle(NotificationCompat.BigTextStyle().bigText(text))
			.build()
	}

	override fun createContentIntent(context: Context): Intent {
		return MainActivity.createIntent(context, LongKeyParcel(emailId))
	}

	companion object {
		fun fromData(data: Map<String, String>): EmailNotification? {
			// A missing or non-numeric email_id yields null, as do a missing title or text.
			val emailId = data["email_id"]?.toLongOrNull() ?: return null
			val title = data["title"] ?: return null
			val text = data["text"] ?: return null
			return EmailNotification(emailId, title, text)
		}
	}

}
