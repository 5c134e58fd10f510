/*
 * Serializable item with a required id and amount, neither having a default.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class DealProductRequestBody(
  @JvmField val id: Long,
  @JvmField val amount: Double,
)
