/*
 * Models a registration reply whose JSON nests the new account's id, token, email and company
 * under a user object.
 */
package com.belbero.repository.login.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class RegistrationResponse(
    private val user: User
) {

    /**
     * The JSON key company_id maps onto companyId.
     */
    @Serializable
    class User(
        private val id: Long,
        private val token: String,
        private val email: String,

        @SerialName("company_id")
        private val companyId: Long
    )
}
