/*
 * Defines an event carrying a full Email object under an event id and key.
 */
package co.quateto.core.model

import com.belbero.model.email.Email

/**
 * As a data class, it compares by id, key and trackable.
 */
data class EmailCreatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Email
) : NotificationEvent()
