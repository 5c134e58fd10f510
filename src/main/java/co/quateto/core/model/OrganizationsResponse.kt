/*
 * Serializable response envelope whose data field holds a list of Organization.
 */
package co.quateto.core.model

import com.belbero.model.contact.Organization
import kotlinx.serialization.Serializable

@Serializable
class OrganizationsResponse(val data: List<Organization>)
