/*
 * Notification event that carries a client phone trackable along with the event id and key.
 */
package co.quateto.core.model

data class ClientPhoneEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: ClientPhoneTrackable,
) : NotificationEvent()
