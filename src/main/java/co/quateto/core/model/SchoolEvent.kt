/*
 * A notification event that carries an optional id and an event key.
 */
package co.quateto.core.model

class SchoolEvent(
	override val id: String?,
	override val key: EventKey,
) : NotificationEvent()
