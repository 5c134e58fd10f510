/*
 * Serializable organization entry; id, name and inn each default to null.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class DealOrganizationRequestBody(
  @JvmField val id: Long? = null,
  @JvmField val name: String? = null,
  @JvmField val inn: String? = null,
)
