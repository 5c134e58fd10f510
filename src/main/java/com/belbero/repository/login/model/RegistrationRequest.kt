/*
 * Serializable registration request body that pairs a user's credentials and optional details with
 * the company's timezone.
 */
package com.belbero.repository.login.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class RegistrationRequest(
    val user: User,
    val company: Company,
) {

    /**
     * The name and phoneNumber fields default to null, and phoneNumber is serialized under the key
     * phone_number.
     */
    @Serializable
    internal class User(
        val email: String,
        val password: String,
        val name: String? = null,

        @SerialName("phone_number")
        val phoneNumber: String? = null,
    )

    @Serializable
    internal class Company(
        val timezone: String,
    )
}
