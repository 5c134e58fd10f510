package com.belbero.model.contact

import kotlinx.serialization.Serializable

/** Permissions for a client: whether it may be archived or deleted. */
@Serializable
data class ClientPermissions(
    val archive: Boolean = false,
    val delete: Boolean = false,
)
