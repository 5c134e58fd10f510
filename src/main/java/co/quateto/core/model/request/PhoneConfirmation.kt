/*
 * Serializable phone string with an emulate flag; equality compares both fields.
 */
package co.quateto.core.model.request

import kotlinx.serialization.Serializable

@Serializable
data class PhoneConfirmation(
    val phone: String,
    val emulate: Boolean,
)
