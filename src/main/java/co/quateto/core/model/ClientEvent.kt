/*
 * Notification event whose trackable payload is a full Client object.
 */
package co.quateto.core.model

import com.belbero.model.contact.Client

data class ClientEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Client,
) : NotificationEvent()
