/*
 * Notification event carrying an affected Organization, held under the name trackable.
 */
package co.quateto.core.model

import com.belbero.model.contact.Organization

data class OrganizationEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: Organization
) : NotificationEvent()
