/*
 * Builds a call notification from push data and, on tap, opens the main screen for either a known
 * client or a raw phone number.
 */
package app.notifications4

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.analytics.EntityKind
import app.callrecord.ClientCallTarget
import app.navigation.Deeplink
import app.parcel.ContactMessage
import co.quateto.core.MainActivity

class CallNotification private constructor(
	private val title: String,
	private val text: String,
	private val clientId: Long?,
	private val phone: String?
) : BaseNotification() {

	override suspend fun buildNotification(context: Context): Notification {
		return NotificationCompat.Builder(context, "CALLS_CHANNEL_2").configureBuilder(context)
			.setContentText(text)
			.setContentTitle(title)
			.setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title))
			.build()
	}

	override fun createContentIntent(context: Context): Intent {
		// A client_id sends the tap to that client's call target; without one it falls back to a
		// call contact message with the phone, which becomes an empty string if absent.
		val deeplink: Deeplink = when (val clientId = clientId) {
			null -> ContactMessage(EntityKind.CALL, phone.orEmpty())
			else -> ClientCallTarget(clientId)
		}
		return MainActivity.createIntent(context, deeplink)
	}

	companion object {
		fun fromData(data: Map<String, String>): CallNotification? {
			// Title and text are required, so missing either returns null; phone and client_id are
			// optional.
			val title = data["title"] ?: return null
			val text = data["text"] ?: return null
			val phone = data["phone"]
			// toLong throws on a client_id that is not a number.
			val clientId = data["client_id"]?.toLong()
			return CallNotification(title, text, clientId, phone)
		}
	}

}
