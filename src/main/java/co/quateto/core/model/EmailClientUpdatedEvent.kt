/*
 * Defines an event carrying an email address and the client it maps to, if any.
 */
package co.quateto.core.model

import com.belbero.model.contact.Client

/**
 * The client is nullable, so handlers must cope with an address that has no client.
 */
data class EmailClientUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val email: String,
    val client: Client?
) : NotificationEvent()
