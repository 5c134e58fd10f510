/*
 * Notification event that carries an updated company along with the event id and key.
 */
package co.quateto.core.model

import com.belbero.model.company.Company

data class CompanyUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Company,
) : NotificationEvent()
