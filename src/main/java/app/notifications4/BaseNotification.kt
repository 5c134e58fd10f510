/*
 * Shared defaults for the app's push notifications: a time-derived id and the "leads" channel.
 */
package app.notifications4

import app.notification.BaseNotificationBuilder
import org.joda.time.DateTime

abstract class BaseNotification : BaseNotificationBuilder() {

	override fun getNotificationId(): Int {
		// Two notifications created in the same millisecond get the same id.
		return DateTime.now().millis.hashCode()
	}

	override fun getChannelId(): String {
		return "leads"
	}

	companion object

}
