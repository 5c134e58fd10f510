/*
 * Notification event carrying the affected funnel; data class equality compares all three
 * properties.
 */
package co.quateto.core.model

import co.quateto.core.model.crm.Funnel

data class FunnelUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Funnel,
) : NotificationEvent()
