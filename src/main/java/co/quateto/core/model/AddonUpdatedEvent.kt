/*
 * Notification event whose payload is an Addon; the id may be null.
 */
package co.quateto.core.model

import com.belbero.model.addon.Addon

data class AddonUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Addon
) : NotificationEvent()
