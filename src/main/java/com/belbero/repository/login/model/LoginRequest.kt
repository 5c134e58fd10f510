/*
 * Serializable login request body that nests the credentials inside a user object, which create
 * builds from flat arguments.
 */
package com.belbero.repository.login.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class LoginRequest(
    val user: User,
) {

    /**
     * The otpAttempt field is serialized under the key otp_attempt and defaults to null when no
     * one-time code is given.
     */
    @Serializable
    internal class User(
        val email: String,
        val password: String,

        @SerialName("otp_attempt")
        val otpAttempt: String? = null,
    )

    companion object {

        fun create(
            email: String,
            password: String,
            otpAttempt: String? = null,
        ) = LoginRequest(
            user = User(
                email = email,
                password = password,
                otpAttempt = otpAttempt,
            ),
        )
    }
}
