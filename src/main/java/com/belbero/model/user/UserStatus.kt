/*
 * Serializable status record; its duration maps to the JSON field duration_seconds.
 */
package com.belbero.model.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class UserStatus(
    val id: Long,
    val emoji: String,
    val title: String,
    @SerialName("duration_seconds") val duration: Int,
) {

    /**
     * Joins the emoji and the title with a single space between them.
     */
    public fun format(): String = "$emoji $title"

}
