/*
 * Serializable attachment entry, an id and a name, listed inside Email.
 */
package com.belbero.model.email

import kotlinx.serialization.Serializable

@Serializable
class EmailAttach (
    val id: Long,
    val name: String
)
