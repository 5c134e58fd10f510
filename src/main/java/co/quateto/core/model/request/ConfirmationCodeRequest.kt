/*
 * Serializable internal body that carries one confirmation code as an Int.
 */
package co.quateto.core.model.request

import kotlinx.serialization.Serializable

@Serializable
internal class ConfirmationCodeRequest(
    val code: Int
)
