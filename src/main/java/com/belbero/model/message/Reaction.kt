/*
 * Serializable record of one reaction: the reacting user's id, when it was made, and its code.
 */
package com.belbero.model.message

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Reaction(
    @SerialName("user_id") val userId: Long,
    @SerialName("created_at") @Contextual val createdAt: DateTime,
    val code: String,
)
