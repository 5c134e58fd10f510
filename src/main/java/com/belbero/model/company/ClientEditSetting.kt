/*
 * Two-value serializable enum, encoded as its SerialName strings rather than its constant names.
 */
package com.belbero.model.company

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ClientEditSetting {
    @SerialName("owners_admins_managers")
    OWNERS_ADMINS_MANAGERS,

    @SerialName("all")
    ALL,
}
