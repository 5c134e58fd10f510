/*
 * Notification for a new lead, titled with the phone number and opening the leads list in the main
 * screen when tapped.
 */
package app.notifications4

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.main2.BaseMainFragment
import app.parcel.OptionalTypeHolder
import app.res.StringIds
import co.quateto.core.MainActivity

class LeadNotification private constructor(
	private val phone: String,
	private val tracking: String?
) : BaseNotification() {

	override suspend fun buildNotification(context: Context): Notification {
		// Without tracking data the body text is null, so only the phone title is shown.
		val text = tracking?.let { context.getString(StringIds.LEAD_TRACKING_TEXT, it) }
		return NotificationCompat.Builder(context, "CALLS_CHANNEL_2").configureBuilder(context)
			.setContentText(text)
			.setContentTitle(phone)
			.setStyle(NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(phone))
			.build()
	}

	override fun createContentIntent(context: Context): Intent {
		// The deeplink carries just the LEADS contact kind, not this lead's phone, so the tap
		// opens the leads list rather than this specific lead.
		return MainActivity.createIntent(
			context,
			OptionalTypeHolder(BaseMainFragment.ContactKind.LEADS)
		)
	}

	companion object {
		fun fromData(data: Map<String, String>): LeadNotification? {
			// Phone is the only required field; a missing tracking value is allowed.
			val phone = data["phone"] ?: return null
			val tracking = data["tracking"]
			return LeadNotification(phone, tracking)
		}
	}

}
