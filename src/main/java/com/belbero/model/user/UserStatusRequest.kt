/*
 * Serializable request body carrying only a status id.
 */
package com.belbero.model.user

import kotlinx.serialization.Serializable

@Serializable
public class UserStatusRequest(
    val id: Long
)
