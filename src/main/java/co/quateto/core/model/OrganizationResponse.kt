/*
 * Serializable response envelope whose data field holds a single Organization.
 */
package co.quateto.core.model

import com.belbero.model.contact.Organization
import kotlinx.serialization.Serializable

@Serializable
class OrganizationResponse(val data: Organization)
