/*
 * Notification event that carries updated company settings along with the event id and key.
 */
package co.quateto.core.model

import com.belbero.model.company.CompanySettings

data class CompanySettingsUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: CompanySettings,
) : NotificationEvent()
