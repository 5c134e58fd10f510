/*
 * Serializable value pairing a Long id with a Double amount.
 */
package co.quateto.core.model

import kotlinx.serialization.Serializable

@Serializable
class ProductId(
    val id: Long,
    val amount: Double
)
