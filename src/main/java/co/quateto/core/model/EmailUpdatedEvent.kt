/*
 * Defines an event that reports an email's id and its read flag.
 */
package co.quateto.core.model

/**
 * The read flag carries the email's new read state, so handlers can update it without loading the
 * whole email.
 */
data class EmailUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val emailId: Long,
    val read: Boolean
) : NotificationEvent()
