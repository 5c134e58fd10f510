/*
 * Serializable id, token and JWT; fields missing from input decode to -1 or empty strings.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.Serializable

@Serializable
data class IdToken(
    val id: Long = -1,
    val token: String = "",
    val jwt: String = "",
)
