/*
 * Serializable internal holder for a single boolean valid flag.
 */
package co.quateto.core.model.request

import kotlinx.serialization.Serializable

@Serializable
internal class ConfirmationCodeValidity(
    val valid: Boolean
)
