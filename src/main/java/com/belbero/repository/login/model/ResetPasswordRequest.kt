/*
 * Serializable request body carrying only the email address for a password reset.
 */
package com.belbero.repository.login.model

import kotlinx.serialization.Serializable

@Serializable
class ResetPasswordRequest(
    val email: String
)
